package vn.renrirex.cmp.model.ui

import vn.renrirex.cmp.RenrirexCMP
import vn.renrirex.ekyc.common.utils.Log

internal fun ConsentConfig.toNecessaryConsentAccepted(): Map<String, Boolean> {
    // Null isRequired counts as false; duplicate codes keep the last category's value.
    val consents = categories.associate { item -> Pair(item.code, item.isRequired == true) }
    Log.v("RenrirexCMP", "Necessary consents: $consents")
    return consents
}

internal fun ConsentConfig.toAllConsentAccepted(): Map<String, Boolean> {
    return categories.associate { item -> Pair(item.code, item.isActive == true) }
}

internal fun ConsentConfig.toAllConsentDeclined(): Map<String, Boolean> {
    return categories.associate { item -> Pair(item.code, false) }
}

internal fun ConsentConfig.toAllItems(): List<ConsentToggleItem> {
    return categories.map { item ->
        ConsentToggleItem(
            key = item.code,
            text = if (RenrirexCMP.config.language == "en") item.enName else item.name,
            enabled = item.isRequired == true,
            checked = item.isActive == true
        )
    }
}
