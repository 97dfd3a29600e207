package com.ss.arison.multiple

import com.ss.berris.BaseBerrisLauncher

/**
 * The base of the launchers that show a theme.
 */
abstract class BaseThemePreviewLauncher : BaseBerrisLauncher()
