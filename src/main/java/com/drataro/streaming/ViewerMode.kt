/*
 * What the profile screen is open for: choosing who watches, managing the profiles, or editing the
 * active one.
 */
package com.drataro.streaming

enum class ViewerMode { Switch, Manage, Edit }
