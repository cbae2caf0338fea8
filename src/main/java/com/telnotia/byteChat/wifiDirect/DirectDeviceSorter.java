package com.telnotia.byteChat.wifiDirect;

import android.content.Context;

import com.telnotia.byteChat.Log.Log;
import com.telnotia.byteChat.db.directDeviceDB.DIRECT_DEVICE;
import com.telnotia.byteChat.db.directDeviceDB.DirectDeviceDBShim;
import com.telnotia.byteChat.ds.Pair;
import com.telnotia.byteChat.ds.PairUtil;
import com.telnotia.byteChat.utils.TimeUtil;

import java.util.ArrayList;

/**
 * Ranks candidate Wi-Fi Direct devices by a score built from their stored sync score and the time
 * since their last sync.
 */
public class DirectDeviceSorter {

    private static final String TAG = "DirectDeviceSorter";
    Context context;

    public DirectDeviceSorter(Context context)
    {
        this.context=context;
    }
// It returns the list of devices sorted by their computed score.
    public ArrayList<String> sort_direct_device(ArrayList<String> directDeviceIdList)
    {
        ArrayList<Pair<String,Integer>> scoredDeviceList=new ArrayList<>();
        ArrayList<String> sortedDeviceIdList=new ArrayList<>();
        DirectDeviceDBShim dBShim=new DirectDeviceDBShim(context);
        for(String id:directDeviceIdList)
        {
            int score;
// is_exist_device check the id is in db or not.
              if(dBShim.is_exist_device(id))
              {
// get the device details from db.
                  DIRECT_DEVICE direct_device=dBShim.get_direct_device(id);
                  long now=TimeUtil.getTimeStampMillis();
// calculate the time between now and last sync device time.
                  long elapsed_sec=(now-direct_device.last_sync_ts)/1000;
                  if(direct_device.score<0L)
                  {
// start from a quarter of the stored score.
                      score=(int)(direct_device.score * 0.25);
// adjust the score depending on how long ago the device was synced.
                      if( elapsed_sec < 60*20 )           // up to 20 minutes
                      {
                          score   += -40;
                      }
                      else if( elapsed_sec < 60*25 )       // up to 25 minutes
                      {
                          score   += 10;
                      }
                      else if( elapsed_sec < 60*50 )       // up to 50 minutes
                      {
                          score   += -30;
                      }
                      else if( elapsed_sec < 60*60 )       // upto 1 hour
                      {
                          score   += 15;
                      }
                      else if( elapsed_sec < 60*60*6 )     // upto 6 hours
                      {
                          score   += -20;
                      }
                      else
                      {
                          score   += 20;
                      }
                  }
                  else
                  {
// score is not negative: the score depends only on the time since the last sync
                      if( elapsed_sec < 300 )           // up to 5 minutes
                    {
                        score   = -5;
                    }
                    else if( elapsed_sec < 60*15 )      // up to 15 minutes
                    {
                        score   = 20;
                    }
                    else if( elapsed_sec < 60*30 )      // up to 30 minutes
                    {
                        score   = 25;
                    }
                    else                                // before more than that
                    {
                        score   = 45;
                    }
                  }
              }
              else
              {
// a device id not found in db gets a fixed score.
                  score = 60;
              }
              scoredDeviceList.add(new Pair<>(id,score));

        }
// sort the list acording to value.
        PairUtil.sortBySecond(scoredDeviceList);
// log each score and collect the ids in sorted order.
        for(Pair<String,Integer> scoredDevice:scoredDeviceList)
        {
            Log.d(TAG," device Score:"+scoredDevice.second+ " id:"+scoredDevice.first);
            sortedDeviceIdList.add(scoredDevice.first);
        }

        return sortedDeviceIdList;

    }
// it creates the device id from ssid, ip and uid, with spaces replaced by underscores.
    public String create_device_id(String ssid, String ip, String uid)
    {
        String device_id=ssid+ip+uid;
        device_id = device_id.replace(' ','_');

        return device_id;
    }

    /**
     * Stores the device under the id from create_device_id and returns whatever addNewDevice
     * returns.
     */
    public long add_direct_device(String ssid, String ip, String uid,int syn_result, String ts)
    {
        String deviceId=create_device_id(ssid,ip,uid);
        DirectDeviceDBShim dBShim=new DirectDeviceDBShim(context);
// syn_result -1 lowers the stored score by one (or -1 for a new device), 1 gives score 1, anything else 0.
        long score = 0;
        switch (syn_result) {
            case -1:
                // Each failed sync lowers the stored score by one more, so repeated failures give
                // -1, -2, -3. That makes later negative scores in sort_direct_device larger in
                // size.
                if (dBShim.is_exist_device(deviceId)) {
                    DIRECT_DEVICE device = dBShim.get_direct_device(deviceId);
                    score = device.score - 1;
                } else {
                    score = -1;
                }
                break;

            case 0:
                score = 0;
                break;

            case 1:
                score = 1;
                break;
            default:
                score = 0;
        }

        return dBShim.addNewDevice(deviceId,score,ts);

    }

}
