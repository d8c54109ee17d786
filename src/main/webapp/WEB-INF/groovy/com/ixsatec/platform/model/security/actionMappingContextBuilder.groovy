import com.ixsatec.platform.model.base.*
import com.ixsatec.platform.model.security.ActionMapping
import com.ixsatec.platform.priviledge.*

// HTTP方法和URI模板到权限点的映射（以actionType、uriTemplate为键）
def ctx = new ItemContext()
ctx.finder = new KeyedItemFinder(ActionMapping, "actionmapping", "actionType", "uriTemplate")
ctx.persister = new KeyedItemPersister(ActionMapping, "actionmapping", "actionType", "uriTemplate")
ctx.serializer = new DefaultItemSerializer(ActionMapping, "actionMapping")
return ctx
