// Stand-in for Nokia's UI API class com.nokia.mid.sound.Sound, which no package registry serves.
// GameScreen only declares a field of this type and calls none of its members.
package com.nokia.mid.sound;

public class Sound
{
}
