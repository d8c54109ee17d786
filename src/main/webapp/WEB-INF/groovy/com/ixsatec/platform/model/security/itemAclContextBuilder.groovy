import com.ixsatec.platform.model.base.*
import com.ixsatec.platform.model.security.ItemAcl
import com.ixsatec.platform.priviledge.*

// 实例级权限设置（以itemId、authorityId为键）
def ctx = new ItemContext()
ctx.finder = new ItemAclFinder()
ctx.persister = new ItemAclPersister()
ctx.serializer = new AuthoritySerializer(ItemAcl, "itemAcl")
return ctx
