// Stand-in for React Native's view types: empty, as this app adds no views.
package com.facebook.react.uimanager

abstract class ViewManager<T, C>

abstract class ReactShadowNode<T>
