package com.ss.berris.impl

import com.ss.berris.home.Home
import indi.shinado.piping.bridge.IConfigBridge

/**
 * What a launcher may ask of Home, passed on to Home.
 */
class HomeBridge(home: Home) : IConfigBridge by home
