/*
 * Acts as a single-owner lock on the shared menu, where the owner is a string. The owner is the
 * current thread's toString() while a request holds it, or a session id between a form and its
 * submission. getBusyFlag waits until tryGetBusyFlag succeeds, and binding into a session switches
 * the owner to the session id. getBusyFlag(sessionId) hands it back to the submitting thread.
 * freeBusyFlag clears the owner and wakes one waiter, and an expiring session that still owns the
 * flag frees it.
 */
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 Container Object といえでも、サーブレットの同時実行時にはこのクラスを使ってセマフォを作ります。
 取ったフラグはセッションに結び付け、POST が来ないままセッションが切れたら解放します。
 */

public class RestaurantMenuBusyFlag implements HttpSessionBindingListener{
  private String busyflag ;

  public RestaurantMenuBusyFlag(){
    busyflag = null;
  }

  // Critical Section
  public synchronized void freeBusyFlag(){
    busyflag = null;
    notify();
  }

  // Critical Section
  public synchronized void getBusyFlag(){
    while(tryGetBusyFlag()==false){
      try{
        wait();
      }catch(Exception e){

      }
    }
  }

  // Critical Section（POST の処理：セッションが持っているフラグはこのスレッドが引き継ぐ）
  public synchronized void getBusyFlag(String sessionId){
    if(sessionId.equals(busyflag)){
      busyflag = Thread.currentThread().toString();
    }
    getBusyFlag();
  }

  public synchronized boolean isBusyFlagOn(){
    if(busyflag != null){
      return true;
    }else{
      return false;
    }
  }

  // Critical Section
  public synchronized boolean tryGetBusyFlag(){
    if(busyflag == null){
      busyflag = Thread.currentThread().toString();
      return true;
    }else{
      // 既に自分が持っている場合
      if(busyflag.equals(Thread.currentThread().toString())){
        return true;
      }else{
        return false;
      }
    }
  }

  // 持ち主をスレッドからセッションに替える（スレッドは別のお客様にも使い回されるため）
  public synchronized void valueBound(HttpSessionBindingEvent event){
    if(tryGetBusyFlag()){
      busyflag = event.getSession().getId();
    }
  }

  // フラグを持ったままセッションが切れたら解放する
  public synchronized void valueUnbound(HttpSessionBindingEvent event){
    if(event.getSession().getId().equals(busyflag)){
      freeBusyFlag();
    }
  }
  
}
