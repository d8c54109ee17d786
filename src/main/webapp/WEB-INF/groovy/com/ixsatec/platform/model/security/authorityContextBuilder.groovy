import com.ixsatec.platform.model.base.*
import com.ixsatec.platform.model.security.Authority
import com.ixsatec.platform.priviledge.*

// 权限主体：组、组成员、系统组（以authId为键）
def ctx = new ItemContext()
ctx.finder = new AuthorityFinder()
ctx.persister = new AuthorityPersister()
ctx.serializer = new AuthoritySerializer(Authority, "authority")
return ctx
