package com.dravania.camera.memory;

// Light mode setup a frame was taken with; ByteArray only carries it as a type.
public class LightModeSetup {
}
