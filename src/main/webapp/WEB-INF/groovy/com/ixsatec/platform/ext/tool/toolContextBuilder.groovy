// 工具（Tool）的上下文，表tool
import com.ixsatec.platform.model.base.*
import com.ixsatec.platform.ext.tool.*

def ctx = new ItemContext()
ctx.finder = new DefaultItemFinder(Tool, "tool")
ctx.persister = new DefaultItemPersister(Tool, "tool")
ctx.serializer = new ToolSerializer()
return ctx
