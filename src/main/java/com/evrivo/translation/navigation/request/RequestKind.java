/*
 * Names the two kinds of link target: an entry's article, or a place in the dictionary's folders.
 */
package com.evrivo.translation.navigation.request;

/**
 * What a link of an article asks for: an entry's article, or a place in the dictionary's folders.
 */
public enum RequestKind {
    ARTICLE, PATH
}
