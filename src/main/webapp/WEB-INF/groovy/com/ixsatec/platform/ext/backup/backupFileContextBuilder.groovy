// 备份文件（BackupFile）的上下文：保存在单独的Derby数据库backup中
import com.ixsatec.platform.model.base.*
import com.ixsatec.platform.ext.backup.*

def ctx = new ItemContext()
ctx.finder = new BackupFileFinder()
ctx.persister = new BackupFilePersister()
ctx.serializer = new DefaultItemSerializer(BackupFile, "backupfile")
return ctx
