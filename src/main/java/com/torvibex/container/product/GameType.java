package com.torvibex.container.product;

public enum GameType {
    HANGMAN, SPELLING, PONS
}
