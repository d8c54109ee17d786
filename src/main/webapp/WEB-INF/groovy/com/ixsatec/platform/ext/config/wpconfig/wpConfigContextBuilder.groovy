// 网页配置（WpConfig）的上下文，表wpconfig，保存时同时写入注册表
import com.ixsatec.platform.model.base.*
import com.ixsatec.platform.ext.config.wpconfig.*

def ctx = new ItemContext()
ctx.finder = new DefaultItemFinder(WpConfig, "wpconfig")
ctx.persister = new WpConfigPersister()
ctx.serializer = new DefaultItemSerializer(WpConfig, "wpconfig")
return ctx
