package pl.valnevo.gemmaserver.api

/** Object-detection prompt helper for the image endpoints. Asks the model for bounding boxes in
 *  JSON as `[ymin, xmin, ymax, xmax]` on a normalized 0-1000 grid; [SCHEMA] describes the
 *  expected response array. */
object VisionDetect {

    // Response schema: an array of objects, each with a string `label` and a 4-integer `box_2d`.
    const val SCHEMA =
        "{\"type\":\"array\",\"items\":{\"type\":\"object\"," +
            "\"properties\":{\"label\":{\"type\":\"string\"}," +
            "\"box_2d\":{\"type\":\"array\",\"items\":{\"type\":\"integer\"},\"minItems\":4,\"maxItems\":4}}," +
            "\"required\":[\"label\",\"box_2d\"]}}"

    /** `labels` non-empty ⇒ a closed-set ("find these") prompt; null/empty ⇒ open-vocabulary. */
    fun instruction(labels: List<String>?, extra: String?): String {
        val sb = StringBuilder("Detect the objects in this image. ")
        // An empty list is treated like null, giving the open-vocabulary prompt.
        if (!labels.isNullOrEmpty()) {
            sb.append("Only detect these classes: ").append(labels.joinToString(", ")).append(". ")
        }
        // Keep this wording in step with SCHEMA so the box order matches.
        sb.append("Return a JSON array; for each object give its \"label\" and a \"box_2d\" as ")
            .append("[ymin, xmin, ymax, xmax] using integer coordinates normalized to 0-1000.")
        // Blank extra text is ignored; otherwise it is trimmed and placed after the format
        // instruction.
        if (!extra.isNullOrBlank()) sb.append(" ").append(extra.trim())
        return sb.toString()
    }
}
