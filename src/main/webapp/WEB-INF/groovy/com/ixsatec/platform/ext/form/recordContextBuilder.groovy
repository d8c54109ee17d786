import com.ixsatec.platform.model.base.*
import com.ixsatec.platform.ext.form.*

// 记录的上下文：提交的XML中标记为attachment="true"的字段内容由RecordAttachmentFilter取出另存
def ctx = new ItemContext()
ctx.finder = new RecordFinder()
ctx.persister = new RecordPersister()
ctx.serializer = new RecordSerializer()
ctx.attachmentFilter = new RecordAttachmentFilter()
return ctx
