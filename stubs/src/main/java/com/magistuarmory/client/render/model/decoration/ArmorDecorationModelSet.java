// Stand-in for the magistuarmory mod: the model set its decoration layer is built with (NortaVex constructs it by reflection).
package com.magistuarmory.client.render.model.decoration;

/** Holds no models of its own here: decorations are drawn on the wearer's humanoid model. */
public class ArmorDecorationModelSet {
    public ArmorDecorationModelSet() {
    }
}
