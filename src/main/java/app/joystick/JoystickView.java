package app.joystick;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.melsarix.toolkit.pulse.fake.gps.pro.R;

import app.ads.AppExecutors;
import app.alarm.AppSettings;
import app.alarm.DisplayUtils;
import app.db.DatabaseHelper;

public class JoystickView extends FrameLayout {
    final private WindowManager windowManager;

    private final WindowManager.LayoutParams layoutParams;

    private float rawY;
    private float rawX;
    private float touchOffsetX;
    private float touchOffsetY;

    private int width; // Width of the floating view
    private int height; // Height of the floating view

    private JoystickCallbacks listener;

    private boolean attached = false;
    private static int screenWidth;

    private void updateLayoutPosition() {
        layoutParams.x = (int) ((rawX - touchOffsetX));
        layoutParams.y = (int) ((rawY - touchOffsetY));
        windowManager.updateViewLayout(this, layoutParams);
    }

    private void setCenterPanelSize(int size) {

        int newSize = size - dpToPx(45);
        RelativeLayout topPanel = findViewById(R.id.topPanel);
        topPanel.getLayoutParams().height = newSize;
        topPanel.getLayoutParams().width = newSize;
    }

    public JoystickView(Context context) {
        super(context);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        LayoutInflater.from(context).inflate(R.layout.joystick_layout, this);

        screenWidth = DisplayUtils.getScreenWidth(context);
        width = height = dpToPx(AppSettings.getJoyStickSize());
        // Set LayoutParams
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        layoutParams.width = width;
        layoutParams.height = height;
        layoutParams.x = 5;
        layoutParams.y = DisplayUtils.getScreenHeight(context) / 2 - 100;
        setCenterPanelSize(width);
        findViewById(R.id.btn_fly_to_inc).setOnClickListener(clickListener);
        findViewById(R.id.btn_fly_to_dec).setOnClickListener(clickListener);
        findViewById(R.id.btn_bookmark).setOnClickListener(clickListener);
        findViewById(R.id.btn_bookmark).setOnLongClickListener(this::onBookmarkLongClick);
        findViewById(R.id.btn_up).setOnClickListener(clickListener);
        findViewById(R.id.btn_left).setOnClickListener(clickListener);
        findViewById(R.id.btn_right).setOnClickListener(clickListener);
        findViewById(R.id.btn_down).setOnClickListener(clickListener);
        findViewById(R.id.btn_close).setOnClickListener(clickListener);

    }

    private synchronized void handleTouch(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchOffsetX = event.getX();
                touchOffsetY = event.getY();
                break;

            case MotionEvent.ACTION_MOVE:
                rawX = event.getRawX();
                rawY = event.getRawY();
                updateLayoutPosition();
                break;

            default:
                break;
        }
    }

    public void show() {

        try {
            windowManager.removeView(JoystickView.this);
        } catch (Exception ignored) {
        }
        windowManager.addView(this, layoutParams);

        attached = true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        handleTouch(ev);
        return super.dispatchTouchEvent(ev);
    }

    public int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    public boolean isAttached() {
        return attached;
    }

    private void onButtonClick(View item) {
        switch (item.getId()) {
            case R.id.btn_fly_to_inc:
                if (listener != null) {
                    listener.enlargePanel();
                }
                break;
            case R.id.btn_fly_to_dec:
                if (listener != null) {
                    listener.shrinkPanel();
                }
                break;
            case R.id.btn_bookmark:
                if (listener != null) {
                    listener.onBookmarkClick();
                }
                break;
            case R.id.btn_up:
                if (listener != null) {
                    listener.moveUp();
                }
                break;
            case R.id.btn_left:
                if (listener != null) {
                    listener.moveLeft();
                }
                break;
            case R.id.btn_right:

                if (listener != null) {
                    listener.moveRight();
                }
                break;
            case R.id.btn_down:

                if (listener != null) {
                    listener.moveDown();
                }
                break;
            case R.id.btn_close:
                listener.closeJoystick();
                break;
            default:
        }
    }

    private boolean onBookmarkLongClick(View view) {
        if (listener != null) {
            listener.onBookmarkLongClick();
        }
        return true;
    }

    public void setPanelSize(int providedSize) {
        try {
            width = height = dpToPx(providedSize);
            layoutParams.width = width;
            layoutParams.height = height;
            windowManager.updateViewLayout(JoystickView.this, layoutParams);
            setCenterPanelSize(width);
        } catch (Exception ignored) {
        }

    }

    private final OnClickListener clickListener = this::onButtonClick;

    public void hide() {
        try {
            windowManager.removeView(JoystickView.this);
        } catch (Exception ignored) {
        }
        attached = false;
        AppExecutors.runInBackground(JoystickView::resetMode);
    }

    private static void resetMode() {
        DatabaseHelper.setJoystickId(0);
    }

    public void setBookmarkIcon(boolean isFavourite) {
        ImageView bookmarkBtn = findViewById(R.id.btn_bookmark);
        if (isFavourite) {
            bookmarkBtn.setImageResource(R.drawable.fav_main);
        } else {
            bookmarkBtn.setImageResource(R.drawable.fav_l_main);
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        handleTouch(event);
        return true;
    }

    public void setJoyStickController(JoystickCallbacks listener) {
        this.listener = listener;
    }
}
