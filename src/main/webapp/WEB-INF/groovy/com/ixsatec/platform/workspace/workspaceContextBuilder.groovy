import com.ixsatec.platform.model.base.*
import com.ixsatec.platform.workspace.*

// 空间
def ctx = new ItemContext()
ctx.finder = new WorkspaceFinder()
ctx.persister = new WorkspacePersister()
ctx.serializer = new DefaultItemSerializer(Workspace, "workspace")
return ctx
