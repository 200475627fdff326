package com.pelnenix.bearing.client.eventguide.detail.liveqa

import org.json.JSONObject

/**
 * Creates a JSONObject in the structure represented below, required for Live Q&A POST
 *
 * {
 *   "data": {
 *     "type": "questions",
 *     "attributes": {
 *       "body": "question body"
 *     }
 *   }
 * }
 *
 * @param question the question string
 */
fun buildJSONBody(question: String): JSONObject {
	// Builds the nested data, attributes and body objects from the innermost value outward; the
	// question is stored as given, even when empty.
	return JSONObject().apply {
		put("data", JSONObject().apply {
			put("type", "questions")
			put("attributes", JSONObject().apply {
				put("body", question)
			})
		})
	}
}
