/*
 * Runs the home screen for a signed-in user. onCreate inflates the binding and reads the current
 * Firebase user. It then asks for that user's Firestore document under users/uid, loads the
 * profile photo into the avatar and, on Android 13+, asks for notification permission. loadVotes
 * runs separately: it puts a MessagesFragment into content_frame, sets up the chip group and
 * attaches a realtime listener on votes/uid. votesRef and votesListener are shared by loadVotes
 * and onDestroy, so each call detaches the previous listener and at most one stays attached.
 */
package psycho.wids.naka.main

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import app.chat.DispatchHandler
import app.listeners.ScreenClickListener
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.firestore.FirebaseFirestore
import com.squareup.picasso.Picasso
import databinding.HomeBinding
import handlers.UserDocumentHandler
import app.listeners.CallbackSuccessListener
import app.chat.MessagesFragment
import psycho.wids.naka.R
import selection.CheckedChangeListener
import app.listeners.HomeSnapshotListener

class HomeAct : AppCompatActivity() {

    // Khai báo các biến cần thiết
    lateinit var auth: FirebaseAuth
    lateinit var user: FirebaseUser
    lateinit var firestore: FirebaseFirestore
    lateinit var database: FirebaseDatabase
    lateinit var currentUsername: String

    // ViewBinding instance
    lateinit var binding: HomeBinding // Khởi tạo chưa cần thiết ở đây, sẽ khởi tạo sau

    /**
     * This value comes back in onRequestPermissionsResult, so results of other requests are
     * ignored.
     */
    val permissionRequestCode = 1 // Mã yêu cầu quyền để chấp nhận hoặc từ chối

    // Where loadVotes listens, and its listener: removed before it listens again and at destroy.
    var votesRef: DatabaseReference? = null
    var votesListener: ValueEventListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge() // Kích hoạt hiển thị edge-to-edge
        binding = HomeBinding.inflate(layoutInflater) // Khởi tạo ViewBinding
        setContentView(binding.root) // Đặt nội dung view là layout được tạo từ ViewBinding

        // Khởi tạo FirebaseAuth và FirebaseFirestore instance
        auth = FirebaseAuth.getInstance()
        // The !! throws NullPointerException when nobody is signed in, so this screen must only be
        // opened after sign-in; user is reused below for the photo URL.
        user = auth.currentUser!!
        firestore = FirebaseFirestore.getInstance()
        database = FirebaseDatabase.getInstance()

        val currentUser = auth.currentUser
        if (currentUser != null) {
            val uuid = currentUser.uid
            if (uuid != null) {
                // The fetch is asynchronous: its result reaches the success or failure listener
                // after onCreate has returned, not in order with the lines below.
                firestore.collection("users")
                    .document(uuid)
                    .get()
                    .addOnSuccessListener(
                        CallbackSuccessListener(
                            UserDocumentHandler(
                                this,
                                4
                            ),
                            0
                        )
                    ).addOnFailureListener(
                        DispatchHandler(10)
                    )
            }
        }
        ViewCompat.setOnApplyWindowInsetsListener(
            findViewById<View>(R.id.home_screen),
            DispatchHandler(9)
        )

        val picasso: Picasso = Picasso.get()

        val avatarUri = user.photoUrl
        val target = binding.avatar
        // Picasso fetches and decodes the photo off the main thread and sets it on the avatar view
        // once it has loaded.
        picasso.load(avatarUri).into(target)

        binding.avatar.setOnClickListener(ScreenClickListener(this, 4))

        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU); on older
        // versions the check is skipped and no request is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf<String>(Manifest.permission.POST_NOTIFICATIONS),
                permissionRequestCode
            )
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String?>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == permissionRequestCode) {
            // grantResults can be empty when the permission dialog is interrupted, so index 0 is
            // read only after the size check.
            if (grantResults.size > 0) {
                val notificationsGranted = grantResults[0]
            }
        }

    }


    /**
     * currentUsername must be assigned before this is called; reading the lateinit field earlier
     * throws UninitializedPropertyAccessException.
     */
    fun loadVotes() {
        val arg = currentUsername
        val fragment: Fragment = MessagesFragment()
        val args = Bundle()
        args.putString("topic", "general")
        args.putString("username", arg)
        fragment.setArguments(args)

        val transaction = supportFragmentManager.beginTransaction()
        // replace first removes any fragment already in content_frame, so repeated calls leave a
        // single MessagesFragment, always with topic general.
        transaction.replace(R.id.content_frame, fragment)
        transaction.commit()

        binding.chipGroup.setOnCheckedStateChangeListener(
            CheckedChangeListener(
                this,
                21
            )
        )

        val currentFirebaseUser = FirebaseAuth.getInstance().currentUser
        val uuid: String? = currentFirebaseUser?.uid

        // With no signed-in user there is no uid to key the votes path, so the vote area is hidden
        // and no listener is attached.
        if (uuid == null) {
            binding.voteFrame.visibility = View.GONE
            return
        } else {
            // addValueEventListener keeps firing on every change under votes/uid, until the
            // listener is removed by the next call or by onDestroy.
            votesListener?.let { votesRef?.removeEventListener(it) }
            // For uid abc the listener watches votes/abc, and HomeSnapshotListener receives the
            // first snapshot and then every later change.
            votesRef = database.getReference("votes").child(uuid)
            votesListener = votesRef!!
                .addValueEventListener(HomeSnapshotListener(this))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Does nothing if loadVotes never ran, since both fields are still null.
        votesListener?.let { votesRef?.removeEventListener(it) }
    }

    companion object {
        @JvmField
        val DEFAULT_REQUEST_CODE = 0
    }
}
