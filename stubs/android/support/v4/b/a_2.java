// Stand-in for the obfuscated support-library supertype of the first commit's library piece
// com.google.android.gms.auth.api.signin.internal.d: hands on to the real AsyncTaskLoader,
// d() = loadInBackground, j() = onStartLoading, l() = forceLoad.
package android.support.v4.b;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

public abstract class a_2 extends AsyncTaskLoader<Object> {

    public a_2(Context context) {
        super(context);
    }

    public abstract Object d();

    @Override
    public Object loadInBackground() {
        return d();
    }

    protected void j() {
    }

    @Override
    protected void onStartLoading() {
        j();
    }

    public void l() {
        forceLoad();
    }
}
