package vn.renrirex.cmp.viewmodel

import vn.renrirex.cmp.model.ui.ConsentConfig
import vn.renrirex.cmp.model.ui.ConsentSnapshot

/**
 * Screen states. Only Granted carries a snapshot. NeedsConsent may add prefill, trackingId and
 * version, which are all null unless set.
 */
sealed interface UiState {

    /** Trạng thái khởi đầu, chưa quyết định gì cả. */
    data object Initial : UiState

    /** Đang tải. */
    data object Loading : UiState

    /** Đã có consent hợp lệ. */
    data class Granted(
        val snapshot: ConsentSnapshot
    ) : UiState

    /** Chưa đủ — cần hỏi consent với config + (tuỳ chọn) prefill. */
    data class NeedsConsent(
        val config: ConsentConfig,
        val reason: ConsentReason,
        val prefill: Map<String, Boolean>? = null,
        val trackingId: String? = null,
        val version: Long? = null,
    ) : UiState

    /** Thất bại, kèm nguyên nhân. */
    data class Failure(val cause: Throwable) : UiState
}
