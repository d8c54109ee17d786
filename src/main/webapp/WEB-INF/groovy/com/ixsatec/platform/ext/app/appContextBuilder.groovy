// 应用（App）的上下文，表apptree
import com.ixsatec.platform.model.base.*
import com.ixsatec.platform.ext.app.*

def ctx = new ItemContext()
ctx.finder = new AppFinder()
ctx.persister = new AppPersister()
ctx.serializer = new DefaultItemSerializer(App, "app")
return ctx
