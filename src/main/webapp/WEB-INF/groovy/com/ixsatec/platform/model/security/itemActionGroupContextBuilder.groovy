import com.ixsatec.platform.model.base.*
import com.ixsatec.platform.model.security.ItemActionGroup
import com.ixsatec.platform.priviledge.*

// 权限组（以groupId为键），aclCoding为该组在权限码中所占的位
def ctx = new ItemContext()
ctx.finder = new KeyedItemFinder(ItemActionGroup, "itemactiongroup", "groupId")
ctx.persister = new KeyedItemPersister(ItemActionGroup, "itemactiongroup", "groupId")
ctx.serializer = new DefaultItemSerializer(ItemActionGroup, "itemActionGroup")
return ctx
