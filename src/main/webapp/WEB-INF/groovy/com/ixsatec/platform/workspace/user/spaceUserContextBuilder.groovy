import com.ixsatec.platform.model.base.*
import com.ixsatec.platform.workspace.user.*

// 空间成员
def ctx = new ItemContext()
ctx.finder = new SpaceUserFinder()
ctx.persister = new SpaceUserPersister()
ctx.serializer = new SpaceUserSerializer()
return ctx
