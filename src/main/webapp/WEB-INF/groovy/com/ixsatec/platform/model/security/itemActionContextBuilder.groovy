import com.ixsatec.platform.model.base.*
import com.ixsatec.platform.model.security.ItemAction
import com.ixsatec.platform.priviledge.*

// 权限点（以actionId为键）
def ctx = new ItemContext()
ctx.finder = new KeyedItemFinder(ItemAction, "itemaction", "actionId")
ctx.persister = new KeyedItemPersister(ItemAction, "itemaction", "actionId")
ctx.serializer = new DefaultItemSerializer(ItemAction, "itemAction")
return ctx
