package com.bririro.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Registered by MainActivity under the name "TvInput"; it offers the web layer no methods.
 */
@CapacitorPlugin(name = "TvInput")
public class TvInputPlugin extends Plugin {}
