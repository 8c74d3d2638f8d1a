package b2bmodels

import model.JsonModel

/** Body of the pay call. */
class B2BPGV2PayRequest : JsonModel()

/** Answer of the pay call: paymentModeType, intentUrl, redirectUrl. */
class B2BPGV2PayResponse : JsonModel()
