// Stand-in for expo-modules-core's AppContext: what the module reads of the host.
package expo.modules.kotlin

import android.content.Context

class AppContext(var reactContext: Context?)
