/*
 * Shows a feedback form that collects a type picked from a drop-down menu, an email address, free
 * text and an optional picked image, and POSTs them as one JSON object through the shared Volley
 * queue. On a submit click the fields are checked, then submitFeedback builds the parameters and
 * queues the request. A request-finished listener closes the screen after the send, while
 * onSubmitError keeps it open for another try. The canSend flag is the state these paths share,
 * and it stops a second submit while one is pending. The picked image goes from pickImage to
 * onActivityResult, which stores it as Base64 before showing the preview.
 */
package com.melnovio.meow.netproxy.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.VolleyError
import com.melnovio.meow.netproxy.App
import com.melnovio.meow.netproxy.R
import com.melnovio.meow.netproxy.meowdatacfg.MeowJsonObjectRequest
import com.melnovio.meow.netproxy.meowdatacfg.MeowVolleyRequestQueue

import java.util.HashMap
import java.util.regex.Pattern

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

import unnamed.ActivityStack
import unnamed.ApiUrls
import unnamed.AppConfig
import unnamed.DeviceIdUtil
import unnamed.FileUtils
import unnamed.PageFinishEvent

class MeowMsgActivity : MeowBaseActivity(), TextWatcher {
    companion object {
        /**
         * One shared validator serves every instance, since it holds no state and builds its
         * pattern on each call.
         */
        private val validator = EmailValidator()
        /**
         * This code ties the picker started in pickImage to the result checked in
         * onActivityResult.
         */
        private const val requestCode = 0x101
    }

    private var cancelImageView: ImageView?=null
    private var typeOption6: TextView?=null
    private var typeSelector: LinearLayout?=null
    private var typeOption1: TextView?=null
    private var imagePreview: ImageView?=null
    private var typeOption5: TextView?=null
    private var loadingLayout: FrameLayout?=null
    private var submitButton: Button?=null
    private var backImageView: ImageView?=null
    private var typeOption4: TextView?=null
    private var typeOption2: TextView?=null
    private var typeInput: EditText?=null
    private var typeOption3: TextView?=null
    private var emailInput: EditText?=null
    private var contentInput: EditText?=null
    private var typeMenu: LinearLayout?=null
    /**
     * This holds the Base64 text of the scaled bitmap, not a file path. When it is null, no
     * imageData key is sent.
     */
    private var imagePath: String?=null
    /**
     * True when a submit may start; it is cleared while a request is in flight
     * and set again on validation failure, error or finish.
     */
    private var canSend = true

    /**
     * Any PageFinishEvent delivered to this subscriber closes the screen on the main thread,
     * whatever its contents.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMessage(@Suppress("UNUSED_PARAMETER") event:PageFinishEvent) {
        finish()
    }

    private class EmailValidator {
        @Suppress("RegExpRedundantEscape")
        fun isValidEmail(str: String): Boolean {
            val emailPattern = "[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,64}"
            return Pattern.compile(emailPattern).matcher(str).matches()
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This entry is paired with removeActivity in onDestroy, so the stack only holds live
        // instances of this screen.
        ActivityStack.getInstance().addActivity(this)
        setContentView(R.layout.activity_send)
        // Views must be bound first, because bindListeners reaches them through nullable fields
        // and would skip any that are still null.
        bindViews()
        bindListeners()
    }

    override fun onDestroy() {
        super.onDestroy()
        ActivityStack.getInstance().removeActivity(this)
    }
    
    private fun bindViews() {
        imagePreview = findViewById(R.id.iv_image)
        backImageView = findViewById(R.id.iv_back)
        submitButton = findViewById(R.id.iv_submit)
        loadingLayout = findViewById(R.id.fl_loading)
        typeSelector = findViewById(R.id.ll_select)
        // The layout ids are numbered from tv0 and the fields from typeOption1, so tv4 is option 5
        // and tv5 is option 6.
        typeOption5 = findViewById(R.id.tv4)
        typeOption6 = findViewById(R.id.tv5)
        typeOption1 = findViewById(R.id.tv0)
        typeOption2 = findViewById(R.id.tv1)
        typeOption3 = findViewById(R.id.tv2)
        typeOption4 = findViewById(R.id.tv3)
        cancelImageView = findViewById(R.id.iv_image_cancel)
        typeInput = findViewById(R.id.et_feedback_type)
        emailInput = findViewById(R.id.et_feedback_email)
        typeMenu = findViewById(R.id.ll_select_menu)
        contentInput = findViewById(R.id.et_feedback_content)
    }
    
    private fun bindListeners() {
        typeInput?.addTextChangedListener(this)
        emailInput?.addTextChangedListener(this)
        contentInput?.addTextChangedListener(this)

        backImageView?.setOnClickListener {  onCloseClick(it) }
        typeSelector?.setOnClickListener { toggleTypeMenu(it) }
        typeOption4?.setOnClickListener { selectType4(it) }
        typeOption5?.setOnClickListener { selectType5(it) }
        typeOption6?.setOnClickListener { selectType6(it) }
        typeOption1?.setOnClickListener { selectType1(it) }
        typeOption2?.setOnClickListener { selectType2(it) }
        typeOption3?.setOnClickListener { selectType3(it) }
        submitButton?.setOnClickListener { onSubmitClick(it) }
        imagePreview?.setOnClickListener { onImageClick(it) }
        cancelImageView?.setOnClickListener { clearImage(it) }
    }

    override fun afterTextChanged(s: Editable) {}
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
    
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}

    /**
     * A hidden menu, whether GONE or INVISIBLE, is shown with the up arrow. A visible menu is set
     * to GONE with the down arrow. The arrow view is looked up by id on each call.
     */
    private fun toggleTypeMenu(view: View) {
        if (typeMenu?.visibility == View.GONE || 
            typeMenu?.visibility == View.INVISIBLE) {
            typeMenu?.visibility = View.VISIBLE
            findViewById<ImageView>(R.id.iv_select)?.setImageResource(R.drawable.ic_msg_arrow_up)
        } else {
            typeMenu?.visibility = View.GONE
            findViewById<ImageView>(R.id.iv_select)?.setImageResource(R.drawable.ic_msg_arrow_down)
        }
    }

    /**
     * Each of the six selectTypeN methods takes the same three steps, changing only the string.
     * The text written into typeInput is what submitFeedback later sends as "title".
     */
    private fun selectType1(view: View) {
        typeInput?.setText(getString(R.string.msg_type1))
        typeMenu?.visibility = View.GONE
        findViewById<ImageView>(R.id.iv_select)?.setImageResource(R.drawable.ic_msg_arrow_down)
    }

    private fun selectType2(view: View) {
        typeInput?.setText(getString(R.string.msg_type2))
        typeMenu?.visibility = View.GONE
        findViewById<ImageView>(R.id.iv_select)?.setImageResource(R.drawable.ic_msg_arrow_down)
    }

    private fun selectType3(view: View) {
        typeInput?.setText(getString(R.string.msg_type3))
        typeMenu?.visibility = View.GONE
        findViewById<ImageView>(R.id.iv_select)?.setImageResource(R.drawable.ic_msg_arrow_down)
    }

    private fun selectType4(view: View) {
        typeInput?.setText(getString(R.string.msg_type4))
        typeMenu?.visibility = View.GONE
        findViewById<ImageView>(R.id.iv_select)?.setImageResource(R.drawable.ic_msg_arrow_down)
    }

    private fun selectType5(view: View) {
        typeInput?.setText(getString(R.string.msg_type5))
        typeMenu?.visibility = View.GONE
        findViewById<ImageView>(R.id.iv_select)?.setImageResource(R.drawable.ic_msg_arrow_down)
    }

    private fun selectType6(view: View) {
        typeInput?.setText(getString(R.string.msg_type6))
        typeMenu?.visibility = View.GONE
        findViewById<ImageView>(R.id.iv_select)?.setImageResource(R.drawable.ic_msg_arrow_down)
    }

    /**
     * Dropping imagePath here means the next submit leaves out imageData. Hiding the cancel icon
     * matches showPickedImage, which shows it again.
     */
    private fun clearImage(view: View) {
        imagePreview?.setImageURI(Uri.EMPTY)
        imagePath = null
        cancelImageView?.visibility = View.GONE
    }

    private fun onImageClick(view: View) {
        pickImage()
    }

    /**
     * The picker is limited to images in external media storage, and its result comes back through
     * onActivityResult under requestCode.
     */
    private fun pickImage() {
        val pickIntent = Intent(Intent.ACTION_PICK)
            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivityForResult(pickIntent, requestCode)
    }

    private fun onCloseClick(view: View) {
        finish()
    }

    private fun onSubmitClick(view: View) {
        // While canSend is false, a request is pending and the click does nothing, so repeated
        // taps cannot queue a second POST.
        if (canSend) {
            canSend = false
        
            val content = contentInput?.text.toString().trim { it <= ' ' }
            val email = emailInput?.text.toString().trim { it <= ' ' }
            val type = typeInput?.text.toString().trim { it <= ' ' }
            val validEmail = validator.isValidEmail(email)
        
            // Content, email and type must all be non-empty after trimming before the email format
            // is checked. A missing field gets the general failure toast instead.
            if (!TextUtils.isEmpty(content) && !TextUtils.isEmpty(email) && !TextUtils.isEmpty(type)) {
                if (!validEmail) {
                    Toast.makeText(
                        App.instance, 
                        getString(R.string.toast_failed_email), 
                        Toast.LENGTH_LONG
                    ).show()
                    // canSend is set back so the user can fix the address and submit again.
                    canSend = true
                } else {
                    submitFeedback(type, content, email)
                }
            } else {
                Toast.makeText(
                    App.instance, 
                    getString(R.string.toast_failed), 
                    Toast.LENGTH_LONG
                ).show()
                canSend = true
            }
        }
    }
    
    private fun submitFeedback(type: String, content: String, email: String) {
        canSend = false
        // The loading overlay stays up until onSubmitError or handleSubmitResult hides it.
        loadingLayout?.visibility = View.VISIBLE
        
        val params = HashMap<String, String>()
        params["appId"] = AppConfig.appId
        params["email"] = email
        params["title"] = type
        params["content"] = content
        params["deviceId"] = DeviceIdUtil.getDeviceId(this)
        // The version value joins the app_name_for_data string with a fixed "/1.0.1" suffix.
        params["versionName"] = "${getString(R.string.app_name_for_data)}/1.0.1"
        imagePath?.let { params["imageData"] = it }
        
        // The map becomes a flat JSON object whose values are all strings.
        val jsonObject = JSONObject(params)
        val url = "${ApiUrls.baseUrl}app/v2/feedback/add"
        
        val request = object : MeowJsonObjectRequest(
            Request.Method.POST,
            url,
            jsonObject,
            ::onFeedbackResponse,
            ::onSubmitError
        ) {
            // The headers come wholly from DeviceIdUtil.getHead for this request.
            override fun getHeaders(): MutableMap<String, String> {
                return DeviceIdUtil.getHead()
            }
        }
        
        // The request gets a 5000 ms timeout and zero retries, so one timeout goes straight to
        // onSubmitError.
        request.retryPolicy = DefaultRetryPolicy(5000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        MeowVolleyRequestQueue.getInstance(this).addToRequestQueue(request)
        
        // This listener fires for every request that finishes on the shared queue until this one
        // has, so handleSubmitResult compares by identity. It runs on failure too, after
        // onSubmitError.
        MeowVolleyRequestQueue.getInstance(this).addRequestFinishedListener(request) { finishedRequest ->
            handleSubmitResult(request, finishedRequest)
        }
    }
    
    private fun handleSubmitResult(request: Request<*>, finishedRequest: Request<*>) {
        // Identity check: only the request created above ends this screen, and only when it was
        // sent; onSubmitError has already set canSend back for another try.
        if (request === finishedRequest && !canSend) {
            // canSend and the overlay are reset before finish, so the screen is consistent even
            // while it closes.
            canSend = true
            loadingLayout?.visibility = View.GONE
            Toast.makeText(
                App.instance,
                getString(R.string.toast_success), 
                Toast.LENGTH_LONG
            ).show()
            finish()
        }
    }
    
    private fun onFeedbackResponse(response: JSONObject) {
        // Completion is handled by the request-finished listener.
    }
    
    private fun onSubmitError(@Suppress("UNUSED_PARAMETER")volleyError: VolleyError) {
        // The screen stays open with its inputs kept, so a failed send can be tried again from the
        // same form.
        canSend = true
        loadingLayout?.visibility = View.GONE
        Toast.makeText(
            App.instance,
            getString(R.string.toast_send_failed),
            Toast.LENGTH_LONG
        ).show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // data may be null even with RESULT_OK; the preview shows once the image was read, so it
        // always matches the image that is sent.
        if (requestCode == MeowMsgActivity.requestCode && resultCode == Activity.RESULT_OK) {
            data ?: return
            try {
                // Any read or encode failure leaves imagePath and the preview as they were.
                val file = FileUtils.loadScaledBitmap(this, data.data) ?: return
                // The encoded image is stored before the preview is updated. If encoding throws,
                // showPickedImage never runs.
                imagePath = FileUtils.encodeBitmapToBase64(file)
                showPickedImage(data)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The preview is loaded straight from the returned URI, and the cancel icon is shown so
     * clearImage can be reached.
     */
    private fun showPickedImage(data: Intent?) {
        data ?: return
        val uri = data.data
        imagePreview?.setImageURI(uri)
        cancelImageView?.visibility = View.VISIBLE
    }
}
