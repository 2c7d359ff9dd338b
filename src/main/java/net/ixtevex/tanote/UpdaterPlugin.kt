package net.ixtevex.tanote

import com.getcapacitor.Plugin
import com.getcapacitor.annotation.CapacitorPlugin

/** Registered by MainActivity under the name "Updater"; it offers the web app no methods yet. */
@CapacitorPlugin(name = "Updater")
class UpdaterPlugin : Plugin()
