package search

import app.net.ISGRequestCallback
import com.chat.base.base.WKBaseModel
import com.chat.base.entity.GlobalSearch
import com.chat.base.entity.GlobalSearchReq
import io.reactivex.rxjava3.core.Observable
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * The REST server's message search. The callback gets 200 and the page, or the server's code and
 * message, on the main thread.
 */
object GlobalSearchModel : WKBaseModel() {
    internal interface SearchApi {
        @POST("search/messages")
        fun search(@Body req: GlobalSearchReq): Observable<GlobalSearch>
    }

    fun search(req: GlobalSearchReq, callback: (Int, String?, GlobalSearch?) -> Unit) {
        request(createService(SearchApi::class.java).search(req), object : ISGRequestCallback<GlobalSearch> {
            override fun onSuccess(result: GlobalSearch) = callback(200, "", result)
            override fun onFailure(code: Int, msg: String?) = callback(code, msg, null)
        })
    }
}
