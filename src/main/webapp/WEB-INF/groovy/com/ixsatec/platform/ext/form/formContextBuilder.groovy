import com.ixsatec.platform.model.base.*
import com.ixsatec.platform.ext.form.*

// 表单的上下文：定义保存在form表，数据保存在各自的数据表中
def ctx = new ItemContext()
ctx.finder = new FormFinder()
ctx.persister = new FormPersister()
ctx.serializer = new FormSerializer()
return ctx
