/*
 * Manages model files kept in one directory: it lists the local .litertlm files, offers a fixed
 * catalog of two downloadable entries, and picks the entry that suits the device's RAM. fileFor
 * and isDownloaded resolve a catalog entry to its fileName inside modelsDir, which is the same
 * directory that localModels later lists.
 */
package pl.valnevo.gemmaserver.model

import java.io.File

import pl.valnevo.gemmaserver.engine.ModelInfo

class ModelRepository(private val modelsDir: File) {

    /**
     * Creates the directory up front so that later listing and file lookups point at a folder that
     * exists.
     */
    init {
        if (!modelsDir.exists()) modelsDir.mkdirs()
    }

    /**
     * listFiles returns null when the directory cannot be read, and that case becomes an empty
     * list. Names are sorted and the extension is dropped, so gemma-4-E2B-it.litertlm is listed as
     * gemma-4-E2B-it.
     */
    fun localModels(): List<ModelInfo> =
        modelsDir
            .listFiles { f -> f.isFile && f.extension == "litertlm" }
            ?.sortedBy { it.name }
            ?.map { ModelInfo(it.nameWithoutExtension, it.absolutePath, it.length()) }
            ?: emptyList()

    fun catalog(): List<DownloadableModel> = listOf(
        DownloadableModel(
            id = "gemma-4-E4B-it",
            fileName = "gemma-4-E4B-it.litertlm",
            url = "https://huggingface.co/litert-community/gemma-4-E4B-it-litert-lm/resolve/main/gemma-4-E4B-it.litertlm",
            approxBytes = 3_659_530_240L,
        ),
        DownloadableModel(
            id = "gemma-4-E2B-it",
            fileName = "gemma-4-E2B-it.litertlm",
            url = "https://huggingface.co/litert-community/gemma-4-E2B-it-litert-lm/resolve/main/gemma-4-E2B-it.litertlm",
            approxBytes = 2_600_000_000L,
        ),
    )

    /**
     * Example: 6000 MB is below RAM_THRESHOLD_MB, so the E2B id is chosen. The first-entry
     * fallback applies only when the chosen id is not in the catalog.
     */
    fun recommended(totalRamMb: Long): DownloadableModel =
        catalog().firstOrNull { it.id == recommendedId(totalRamMb) } ?: catalog().first()

    fun isDownloaded(model: DownloadableModel): Boolean =
        File(modelsDir, model.fileName).exists()

    fun fileFor(model: DownloadableModel): File = File(modelsDir, model.fileName)

    companion object {
        const val RAM_THRESHOLD_MB = 8000L

        fun recommendedId(totalRamMb: Long): String =
            if (totalRamMb >= RAM_THRESHOLD_MB) "gemma-4-E4B-it" else "gemma-4-E2B-it"
    }
}
