// 网站（Website）的上下文，表website
import com.ixsatec.platform.model.base.*
import com.ixsatec.platform.ext.website.*

def ctx = new ItemContext()
ctx.finder = new WebsiteFinder()
ctx.persister = new WebsitePersister()
ctx.serializer = new DefaultItemSerializer(Website, "website")
return ctx
