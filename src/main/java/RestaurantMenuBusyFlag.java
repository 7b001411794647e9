/**
 Container Object といえでも、サーブレットの同時実行時にはこのクラスを使ってセマフォを作ります。
 */

public class RestaurantMenuBusyFlag{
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
  
}
