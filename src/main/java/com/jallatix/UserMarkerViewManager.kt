/*
 * Maps the seven JavaScript props of UserMarkerView straight onto the view's setters and builds
 * each view from its themed context. React Native calls a setter whenever its prop changes. When a
 * prop is removed, it passes the ReactProp default: false for the Boolean props, 0 for mapTag and
 * null for beamColor.
 */
package com.jallatix

import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewGroupManager
import com.facebook.react.uimanager.annotations.ReactProp

class UserMarkerViewManager : ViewGroupManager<UserMarkerView>() {

    /**
     * Must match the JavaScript component name; ExampleHost looks the manager up by it.
     */
    override fun getName(): String {
        return "UserMarkerView"
    }

    @ReactProp(name = "beamColor")
    fun setBeamColor(view: UserMarkerView, beamColor: String?) {
        // The raw colour string, such as "#0000ff", is passed on unparsed.
        view.setBeamColor(beamColor)
    }

    @ReactProp(name = "mapTag")
    fun setMapTag(view: UserMarkerView, mapTag: Int) {
        view.setMapTag(mapTag)
    }

    @ReactProp(name = "courseUpMode")
    fun setCourseUpMode(view: UserMarkerView, courseUpMode: Boolean) {
        view.setCourseUpMode(courseUpMode)
    }

    @ReactProp(name = "isFocusOnUser")
    fun setIsFocusOnUser(view: UserMarkerView, isFocusOnUser: Boolean) {
        view.setIsFocusOnUser(isFocusOnUser)
    }

    @ReactProp(name = "isJsHidden")
    fun setIsJsHidden(view: UserMarkerView, isJsHidden: Boolean) {
        view.setIsJsHidden(isJsHidden)
    }

    @ReactProp(name = "sendRegionChangeEvent")
    fun setSendRegionChangeEvent(view: UserMarkerView, sendRegionChangeEvent: Boolean) {
        view.setSendRegionChangeEvent(sendRegionChangeEvent)
    }

    @ReactProp(name = "allowFocusAnimation")
    fun setAllowFocusAnimation(view: UserMarkerView, allowFocusAnimation: Boolean) {
        view.setAllowFocusAnimation(allowFocusAnimation)
    }

    override fun createViewInstance(reactContext: ThemedReactContext): UserMarkerView {
        return UserMarkerView(reactContext)
    }
}
