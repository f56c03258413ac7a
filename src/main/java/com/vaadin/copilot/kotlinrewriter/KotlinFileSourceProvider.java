package com.vaadin.copilot.kotlinrewriter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.jetbrains.kotlin.cli.FrontendConfigurationKeysKt;
import org.jetbrains.kotlin.cli.jvm.compiler.EnvironmentConfigFiles;
import org.jetbrains.kotlin.cli.jvm.compiler.KotlinCoreEnvironment;
import org.jetbrains.kotlin.com.intellij.openapi.project.Project;
import org.jetbrains.kotlin.com.intellij.openapi.util.Disposer;
import org.jetbrains.kotlin.compiler.plugin.CompilerPluginRegistrar;
import org.jetbrains.kotlin.config.CompilerConfiguration;
import org.jetbrains.kotlin.psi.KtPsiFactory;

/** Reads and parses Kotlin source files. */
public class KotlinFileSourceProvider {

    // Creating the compiler environment is slow, so it is made once and kept for the life of the
    // program; it is never disposed.
    private static final Project PROJECT = createProject();

    private final KtPsiFactory psiFactory = new KtPsiFactory(PROJECT, false);

    private static Project createProject() {
        var configuration = new CompilerConfiguration();
        // The environment throws "Extensions storage is not registered" without one.
        FrontendConfigurationKeysKt.setExtensionsStorage(configuration, new CompilerPluginRegistrar.ExtensionStorage());
        return KotlinCoreEnvironment.createForProduction(Disposer.newDisposable(), configuration,
                EnvironmentConfigFiles.JVM_CONFIG_FILES).getProject();
    }

    /**
     * Reads and parses a Kotlin file.
     *
     * @throws IOException
     *             if the file can't be read
     */
    public KotlinSource getSource(File file) throws IOException {
        return new KotlinSource(file, psiFactory.createFile(file.getName(), Files.readString(file.toPath())));
    }
}
