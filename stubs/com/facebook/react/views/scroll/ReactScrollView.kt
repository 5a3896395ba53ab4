// React Native stand-in (React Native cannot run on the JVM): the views behind JS ScrollViews.
package com.facebook.react.views.scroll

import android.content.Context
import android.widget.HorizontalScrollView
import android.widget.ScrollView

open class ReactScrollView(context: Context) : ScrollView(context)

open class ReactHorizontalScrollView(context: Context) : HorizontalScrollView(context)
