// Stand-in for React Native's @ReactProp: marks a view manager's setter for the prop `name`.
package com.facebook.react.uimanager.annotations

@Target(AnnotationTarget.FUNCTION)
annotation class ReactProp(val name: String)
