/*
 * Supplies elliptic-curve domain parameters through Bouncy Castle's X9ECParametersHolder, which
 * builds them on first use: a curve over a binary field of degree 191, its generator, order n and
 * cofactor 6, with no seed.
 */
package unnamed;

import java.math.BigInteger;

import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.asn1.x9.X9ECParametersHolder;
import org.bouncycastle.asn1.x9.X9ECPoint;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.encoders.Hex;

final class KeyFlowFactory extends X9ECParametersHolder {

   @Override
   protected final X9ECParameters createParameters() {
      
      BigInteger n = new BigInteger("155555555555555555555555610C0B196812BFB6288A3EA3", 16);
      BigInteger h = BigInteger.valueOf(6);
      // ECCurve.F2m with a single k uses the trinomial x^191 + x^9 + 1 as field polynomial. Order
      // and cofactor are passed in as well.
      ECCurve curve = new ECCurve.F2m(191,
            9,
            new BigInteger("6C01074756099122221056911C77D77E77A777E7E7E77FCB", 16),
            new BigInteger("71FE1AF926CF847989EFEF8DB459F66394D90F32AD3F15E8", 16),
            n, h);
      
      ECPoint g = curve.decodePoint(
            Hex.decode("03375D4CE24FDE434489DE8746E71786015009E66E38A926DD")
      );
      
       return new X9ECParameters(curve, new X9ECPoint(g, false), n, h, null);
   }
}
