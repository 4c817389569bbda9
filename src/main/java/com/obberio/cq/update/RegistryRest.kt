package com.obberio.cq.update

import kotlinx.serialization.Serializable

/**
 * A listing's REST block. CQ reads none of its fields; it is declared so the listing decodes,
 * and its contents are skipped as unknown keys.
 */
@Serializable
class RegistryRest
