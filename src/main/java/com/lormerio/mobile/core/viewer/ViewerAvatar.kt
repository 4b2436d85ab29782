package com.lormerio.mobile.core.viewer

/** User-selectable emblem stored with a viewer profile. */
enum class ViewerAvatar {
    PERSON,
    STAR,
    SPARKLES,
    MOON,
    SUN,
    LEAF,
    BOLT,
    HEART,
}
