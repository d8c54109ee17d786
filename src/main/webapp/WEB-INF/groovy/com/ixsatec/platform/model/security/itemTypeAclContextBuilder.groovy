import com.ixsatec.platform.model.base.*
import com.ixsatec.platform.model.security.ItemTypeAcl
import com.ixsatec.platform.priviledge.*

// 类级权限设置（以itemParentId、itemTypeId、authorityId、itemTypeValue为键）
def ctx = new ItemContext()
ctx.finder = new ItemTypeAclFinder()
ctx.persister = new ItemTypeAclPersister()
ctx.serializer = new AuthoritySerializer(ItemTypeAcl, "itemTypeAcl")
return ctx
