package com.lanmetra.thechurchapp.dataObjects;

/**
 * The "backNavigation" object of a navigation handler's JSON. Nothing reads its content yet.
 */
public class BackNavigation {
}
