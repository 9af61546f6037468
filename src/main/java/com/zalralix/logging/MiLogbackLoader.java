/*
 * Contract for a Logback loader that the configuration reloader calls back and that
 * try-with-resources can close.
 */
package com.zalralix.logging;

import com.zalralix.util.McConfigurationReloader;

import java.io.File;

public interface MiLogbackLoader extends McConfigurationReloader.Callback, AutoCloseable {

	public void reconfigure();

	public void reconfigure(File file);

	@Override
	public void close();

	public void start(long interval);

	public void stop();

}
