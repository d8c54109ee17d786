// MFD签名（MFDSig）的上下文，表mfdsig
import com.ixsatec.platform.model.base.*
import com.ixsatec.platform.ext.exchange.mfdsig.*

def ctx = new ItemContext()
ctx.finder = new MFDSigFinder()
ctx.persister = new DefaultItemPersister(MFDSig, "mfdsig")
ctx.serializer = new DefaultItemSerializer(MFDSig, "mfdsig")
return ctx
