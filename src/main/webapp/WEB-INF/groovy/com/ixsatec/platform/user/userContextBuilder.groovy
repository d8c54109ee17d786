import com.ixsatec.platform.model.base.*
import com.ixsatec.platform.user.*

// 登录账号
def ctx = new ItemContext()
ctx.finder = new UserFinder()
ctx.persister = new UserPersister()
ctx.serializer = new UserSerializer()
return ctx
