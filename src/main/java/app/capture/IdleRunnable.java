package app.capture;

public class IdleRunnable implements Runnable  {
    public IdleRunnable(IritechDevice gActivity2) {

    }

    @Override
    public void run() {
    }
}
