import com.ixsatec.platform.model.base.*
import com.ixsatec.platform.ext.form.storage.*

// 数据存储区的上下文：storagearea表，删除时同时删除数据文件
def ctx = new ItemContext()
ctx.finder = new DefaultItemFinder(StorageArea, "storagearea")
ctx.persister = new StoragePersister()
ctx.serializer = new DefaultItemSerializer(StorageArea, "storage")
return ctx
