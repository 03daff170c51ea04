/*
 * Decides whether a sports launch has an owned OTT+ source for its station, through a handoff
 * between three calls on one Activity. `expect` registers an empty handoff when the launch intent
 * qualifies, and `bind` stores the selected station ticket and releases a latch. `ready` waits for
 * that latch, then for the calibration task, then scans the backend's channel rows for a matching
 * source, and always removes the handoff when it finishes. `station` reduces display names to
 * compact keys from `KEY`, which `select` and `subset` use to filter channel rows. The static
 * `pending` map is the only shared state and is always accessed under its own lock.
 */
package com.welvarix.app.channels;

import android.app.Activity;
import android.content.Intent;

import com.welvarix.launcher.preview.Sports;

import java.text.Normalizer;
import java.util.HashMap;
import java.util.Locale;
import java.util.WeakHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Resolves direct OTT+ rows for a sports station handed over to an Activity.
 */
public final class DirectRows {
    /**
     * Lookup keys carry this prefix, and `isLookup` and `subset` strip it before matching against
     * `KEY`.
     */
    private static final String PREFIX="@sport:";
    /**
     * Closed set of station keys, and every non-empty result of `station` matches it, including
     * the number and alias branches.
     */
    private static final Pattern KEY=Pattern.compile(
            "espn[1-6]|sportv[1-4]|premiere[1-9]|bandsports|xsports|tnt|"+
            "space|band|globo|sbt|record|tvbrasil|redetv|cultura|"+
            "cazetv|goat|nsports|sportynet|canaloff"
    );
    /**
     * Numbered families with an optional space and leading zero, for example "espn 02" gives
     * groups "espn" and "2".
     */
    private static final Pattern NUMBER=Pattern.compile("(espn|sportv|premiere)(?:\\s*0?([1-9]))?");
    private static final Pattern MARK=Pattern.compile("\\p{M}+");
    private static final Pattern SPACE=Pattern.compile("[\\s\\u00a0]+");
    /**
     * Matches one trailing quality or codec tag after a separator or bracket, such as " fhd", "
     * [1080p]" or " hevc", or a trailing "(alt)", "[backup]" or "(reserva)". `station` strips
     * these repeatedly from the end.
     */
    private static final Pattern QUALITY=Pattern.compile(
            "(?:[\\s|/·–—-]+|(?=[\\[(]))" +
            "(?:[\\[(] *)?" +
            "(?:(?:ultra[ -]*hd|full[ -]*hd|uhd|fhd|hd|sd|[48]k|(?:2160|1080|720|480)[pi]?)" +
            "(?: *\\+)?[¹²³⁴⁵⁶⁷⁸⁹⁰]?|h[ .]?26[45]|hevc|avc)" +
            "(?: *[\\])])?$|" +
            " *[\\[(](?:alt|backup|reserva)[\\])]$"
    );
    /**
     * Weak keys let an Activity be collected while an entry is still pending.
     */
    private static final WeakHashMap<Activity,DirectRows> pending=new WeakHashMap<Activity,DirectRows>();

    /**
     * Released once by `bind`, and `ready` waits on it for at most 1100 ms.
     */
    private final CountDownLatch attached=new CountDownLatch(1);
    /**
     * Written by `bind` before the latch is released, and read by `ready` after the await returns.
     */
    private volatile Sports.Station ticket;

    private DirectRows(){}

    /** Registers a pending handoff for a sports launch that is not adult-only. */
    static void expect(Activity activity){
        // Only launches that carry the sports extra and are not adult-only get an entry, and a
        // repeated call replaces the earlier entry. Without an entry, `bind` does nothing and
        // `ready` returns false.
        Intent i=activity.getIntent();
        if(i==null||!i.hasExtra(ChannelsActivity.SPORTS)||
                i.getBooleanExtra("com.welvarix.app.channels.ADULT_ONLY",false))return;
        synchronized(pending){pending.put(activity,new DirectRows());}
    }

    /** Hands the selected station ticket to the Activity's pending handoff. */
    public static void bind(Activity activity,Sports.Station selected){
        synchronized(pending){
            DirectRows rows=pending.get(activity);
            // A `bind` with no pending entry is dropped. Binding again overwrites the ticket, and
            // the extra `countDown` on an open latch has no effect.
            if(rows==null)return;rows.ticket=selected;rows.attached.countDown();
        }
    }

    /** Returns whether an owned OTT+ source exists for the bound station; always drops the pending handoff. */
    static boolean ready(
            Activity activity,NinjaP2pBackend backend,FutureTask<?> calibration,
            ChannelsEntryAccess access
    ){
        final DirectRows rows;
        // The entry is captured once, so a concurrent `expect` cannot change which handoff this
        // call works on.
        synchronized(pending){rows=pending.get(activity);}
        boolean ready=false;
        if(rows==null)return false;
        try{
            // Cheap checks run before the blocking await, which returns false on timeout.
            ready=backend!=null&&calibration!=null&&backend.isOtt()&&access!=null&&access.current()&&
                    rows.attached.await(1100,TimeUnit.MILLISECONDS)&&rows.ticket!=null;
            if(!ready)return false;
            // The station key is read again after each wait and compared, so a rebind to another
            // station in the meantime gives false.
            String station=rows.ticket.checkedStation();
            if(station==null||!KEY.matcher(station).matches())return false;
            // Waits for the calibration task, which must finish without a result.
            Object calibrated=calibration.get(3800,TimeUnit.MILLISECONDS);
            ready=calibrated==null&&backend.isConnected()&&access.current()&&
                    station.equals(rows.ticket.checkedStation());
            if(!ready)return false;
            JSONArray channels=backend.stationChannelRows("");
            if(channels==null||channels.length()==0)return false;
            // `select` has already removed adult rows and duplicated stream ids. The loop adds
            // ownership and per-source checks.
            JSONArray selected=select(channels,station);
            for(int c=0;c<selected.length();c++){
                JSONObject channel=selected.optJSONObject(c);
                // Any non-empty `unavailableReason` skips the row.
                if(channel==null||!channel.optString("unavailableReason","").isEmpty())continue;
                String ownerId=channel.optString("stream_id","");
                if(!backend.ownsChannel(ownerId)||backend.isAdultChannel(ownerId))continue;
                JSONArray sources=channel.optJSONArray("sources");
                if(sources==null)continue;
                for(int s=0;s<sources.length();s++){
                    JSONObject source=sources.optJSONObject(s);
                    // A source without `ownerNativeStreamId` defaults to the channel's id and so
                    // passes. The provider must be exactly "OTT+".
                    if(source==null||!source.optString("ownerNativeStreamId",ownerId).equals(ownerId)||
                            !"OTT+".equals(source.optString("provider","")))continue;
                    String name=source.optString("ownerChannelName",channel.optString("name",""));
                    // The source's own name must map to the same key, falling back to the channel
                    // name.
                    if(!station.equals(station(name)))continue;
                    String source_id=source.optString("id","");
                    if(source_id.isEmpty()||!backend.ownsSource(source_id))continue;
                    // The first qualifying source decides the result. A late check failure returns
                    // false instead of trying further sources.
                    return !activity.isDestroyed()&&!activity.isFinishing()&&
                            access.current()&&backend.isConnected()&&
                            station.equals(rows.ticket.checkedStation());
                }
            }
            return false;
        }catch(InterruptedException unavailable){
            // Restores the interrupt flag for the caller.
            Thread.currentThread().interrupt();return false;
        }catch(Exception unavailable){
            // Timeout, cancellation, task failure and JSON errors all count as not ready.
            return false;
        }finally{
            synchronized(pending){
                // Removes the entry only if it is still the captured one, so one registered by a
                // newer `expect` survives.
                if(pending.get(activity)==rows)pending.remove(activity);
            }
        }
    }

    static boolean isLookup(String key){
        // The 32-character cap includes the 7-character prefix, for example "@sport:espn2" yields
        // "espn2".
        return key!=null&&key.length()<=32&&key.startsWith(PREFIX)&&
                KEY.matcher(key.substring(PREFIX.length())).matches();
    }

    /** Normalizes provider-facing station names to one compact launcher key. */
    static String station(String name){
        // Null or very long names map to "", which is never a key.
        if(name==null||name.length()>120)return "";
        // NFD splits accented letters into a base letter plus combining marks, which `MARK` then
        // removes. The root locale keeps lowercasing independent of the device.
        String value=Normalizer.normalize(name,Normalizer.Form.NFD)
                .toLowerCase(Locale.ROOT);
        value=SPACE.matcher(MARK.matcher(value).replaceAll(""))
                .replaceAll(" ").trim();
        if(value.startsWith("• "))value=value.substring(2);
        while(!value.isEmpty()){
            Matcher m=QUALITY.matcher(value);
            // Stops when no tag is found or when the tag would consume the whole value. For
            // example "ESPN 2 [FHD]" becomes "espn 2" after one pass, and `NUMBER` then gives
            // "espn2".
            if(!m.find()||m.start()==0)break;
            value=value.substring(0,m.start()).trim();
        }
        if(KEY.matcher(value).matches())return value;
        Matcher m=NUMBER.matcher(value);
        if(m.matches()){
            // A missing number defaults to 1, so "premiere" gives "premiere1". Out-of-set numbers
            // such as "espn 9" give "".
            String key=m.group(1)+(m.group(2)!=null?m.group(2):"1");
            return KEY.matcher(key).matches()?key:"";
        }
        // Spelled-out aliases for the key set, and any other value gives "".
        switch(value){
            case "tv globo":case "tvglobo":case "redeglobo":case "rede globo":return "globo";
            case "tv record":case "record tv":case "tvrecord":case "recordtv":return "record";
            case "bandeirantes":case "rede bandeirantes":case "redebandeirantes":return "band";
            case "rede tv":case "rede tv!":case "redetv!":return "redetv";
            case "tv cultura":case "tvcultura":return "cultura";
            case "tv brasil":return "tvbrasil";
            case "canal off":case "off":return "canaloff";
            case "canal goat":case "canalgoat":return "goat";
            // These spaced forms just drop the space, giving "nsports", and at the cases below
            // "bandsports", "xsports" and "cazetv".
            case "n sports":return value.replace(" ","");
            case "sporty net":case "sporty net01":case "sporty net 01":case "sportynet01":case "sportynet 01":return "sportynet";
            case "band sports":return value.replace(" ","");
            case "premiere clubes":case "premiereclubes":return "premiere1";
            case "x sports":return value.replace(" ","");
            case "caze tv":return value.replace(" ","");
            default:return "";
        }
    }

    /** Returns non-adult channels with a unique stream id whose name maps to the requested station. */
    static JSONArray select(JSONArray channels,String requestedKey){
        JSONArray matched=new JSONArray();
        HashMap<String,JSONObject> unique=new HashMap<String,JSONObject>();
        for(int i=0;i<channels.length();i++){
            JSONObject channel=channels.optJSONObject(i);
            if(channel==null)continue;
            String id=channel.optString("stream_id","");
            // A stream id seen twice maps to null, so no copy can be selected. Empty ids are never
            // stored, so rows without `stream_id` are excluded too.
            if(!id.isEmpty())unique.put(id,unique.containsKey(id)?null:channel);
        }
        for(int i=0;i<channels.length();i++){
            JSONObject channel=channels.optJSONObject(i);
            // The adult flag counts as either boolean true or a positive number.
            if(channel==null||channel.optBoolean("adult",false)||
                    channel.optInt("adult",0)>0)continue;
            String id=channel.optString("stream_id","");
            // Duplicates are counted over all rows, so an adult duplicate also excludes its
            // non-adult twin.
            if(unique.get(id)==channel&&requestedKey.equals(station(
                    channel.optString("name",""))))matched.put(channel);
        }
        return matched;
    }

    /** Returns the rows selected for a lookup key as JSON, or an empty array for invalid keys. */
    static String subset(JSONArray channels,String requestedKey){
        // A null or invalid key returns "[]" without reading the channels.
        if(!isLookup(requestedKey))return "[]";
        return select(channels,requestedKey.substring(PREFIX.length())).toString();
    }
}
