package config

/** The signer check's settings; the trusted hashes are fixed in isTrustedSigner. */
class SignatureConfig
