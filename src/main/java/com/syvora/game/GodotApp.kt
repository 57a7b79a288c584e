package com.syvora.game

import org.godotengine.godot.GodotActivity

/** The game's launcher activity: Godot's own activity, which runs the engine and its plugins. */
class GodotApp : GodotActivity()
