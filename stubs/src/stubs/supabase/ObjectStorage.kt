// Part of the stand-in for the app's Supabase backend: Storage (/storage/v1) for the private
// "voice" bucket. Objects are named `<pair id>/<clip id>.m4a`; only members of that pair may upload
// or sign them, and a signed URL (an HS256 token) lets anyone holding it download for a while.
package stubs.supabase

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import java.time.Instant

class ObjectStorage(private val server: StubServer) {
    fun upload(bucket: String, path: String, uid: String?, bytes: ByteArray, contentType: String): JsonObject = server.store.tx {
        checkMember(bucket, path, uid)
        val key = "$bucket/$path"
        if (key in objects) throw storageError(409, "Duplicate", "The resource already exists")
        val id = uuid()
        objects[key] = StoredObject(id, uid!!, bytes, contentType)
        obj("Key" to key, "Id" to id)
    }

    fun sign(bucket: String, path: String, uid: String?, body: JsonObject): JsonObject = server.store.tx {
        checkMember(bucket, path, uid)
        if ("$bucket/$path" !in objects) throw storageError(404, "not_found", "Object not found")
        val seconds = body["expiresIn"]?.jsonPrimitive?.intOrNull ?: 60
        val token = server.auth.sign(obj("url" to "$bucket/$path", "exp" to Instant.now().epochSecond + seconds))
        obj("signedURL" to "/object/sign/$bucket/$path?token=$token")
    }

    fun download(bucket: String, path: String, token: String?): StoredObject = server.store.tx {
        val claims = token?.let(server.auth::claims)
        if (claims?.text("url") != "$bucket/$path") throw storageError(400, "InvalidJWT", "invalid signature or expired token")
        objects["$bucket/$path"] ?: throw storageError(404, "not_found", "Object not found")
    }

    /** Only the "voice" bucket exists; its first path segment names a pair the caller belongs to. */
    private fun Store.checkMember(bucket: String, path: String, uid: String?) {
        if (bucket != "voice") throw storageError(404, "Bucket not found", "Bucket not found")
        val pairId = path.substringBefore("/")
        if (uid == null || activePairs(uid).none { (it["id"] as String).equals(pairId, ignoreCase = true) }) {
            throw storageError(403, "Unauthorized", "new row violates row-level security policy")
        }
    }

    /** Storage errors go out as HTTP 400 with the real status inside, as Supabase Storage sends them. */
    private fun storageError(status: Int, error: String, message: String) =
        ApiError(400, obj("statusCode" to status, "error" to error, "message" to message))
}
