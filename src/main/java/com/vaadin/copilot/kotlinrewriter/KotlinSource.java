package com.vaadin.copilot.kotlinrewriter;

import java.io.File;

import org.jetbrains.kotlin.psi.KtFile;

/** One parsed Kotlin source file. */
public final class KotlinSource {

    private final File file;

    private final KtFile ktFile;

    KotlinSource(File file, KtFile ktFile) {
        this.file = file;
        this.ktFile = ktFile;
    }

    /** Gets the file the source was read from. */
    public File getFile() {
        return file;
    }

    /** Gets the parsed syntax tree. */
    public KtFile getKtFile() {
        return ktFile;
    }
}
