package com.torvibex.container.product;

import java.io.Serializable;

/**
 * A file of a product that is downloaded on its own (a dictionary, sound or picture base).
 */
public class DownloadBase implements Serializable {
}
