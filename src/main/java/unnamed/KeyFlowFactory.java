package unnamed;

final class KeyFlowFactory extends ParamsFactory {

   /**
    * Fixed curve constants. The same n and h are passed to both the curve and the domain
    * parameters.
    */
   @Override
   protected final DomainParams createParams() {
      
      BigInt n = new BigInt("155555555555555555555555610C0B196812BFB6288A3EA3", 16);
      BigInt h = BigInt.fromLong(6);
      FieldCurve curve = new BinaryCurve(191,
            9,
            new BigInt("6C01074756099122221056911C77D77E77A777E7E7E77FCB", 16),
            new BigInt("71FE1AF926CF847989EFEF8DB459F66394D90F32AD3F15E8", 16),
            n, h);
      
      FieldPoint g = curve.decodePoint(
            HexUtil.decode("03375D4CE24FDE434489DE8746E71786015009E66E38A926DD")
      );
      
       return new DomainParams(curve, g, n, h, null);
   }
}
