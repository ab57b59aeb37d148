package vn.renrirex.cmp.viewmodel

/**
 * Enum representing the types of consent modals that can be displayed.
 */
enum class ConsentModal {
    /**
     * General consent modal.
     */
    GENERAL,
    /**
     * Detailed consent modal.
     */
    DETAIL
}
