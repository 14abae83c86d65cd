/*
 * Stands in for the TravelTaiwan app's HTTP backend (which can't be had here): the in-memory data
 * behind StubBackend (cities, counties, types, places, users, reviews and photos), seeded from
 * seed.json, and the queries and updates its routes run. Answers are plain maps and lists that
 * Gson writes with the app's snake_case keys.
 */
package stubbackend;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

final class Store {

    static final int PAGE_SIZE = 20;
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    /** The three kinds of place, with the names each one uses in paths, parameters and keys. */
    enum Kind {
        @SerializedName("spot")
        SPOT("spot", "spots", "spot_types", "around_spots", "county_spots", "around_spots_limit_3", "spot_detail", "spot_id",
                "get_facility_photos", "post_facility_photo", "post_spot_photo", "create_spot", "spot_id", "spot_id"),
        @SerializedName("restaurant")
        RESTAURANT("restaurant", "restaurants", "res_types", "around_res", "county_restaurants", "around_res_limit_3", "res_detail", "res_id",
                "get_dish_photos", "post_dish_photo", "post_res_photo", "create_restaurant", "res_id", "restaurant_id"),
        @SerializedName("hotel")
        HOTEL("hotel", "hotels", "hotel_types", "around_hotels", "county_hotels", "around_hotels_limit_3", "hotel_detail", "hotel_id",
                "get_room_photos", "post_rooom_photo", "post_hotel_photo", "create_hotel", "hotel_id", "hotel_id");

        /** Path segment (/spot/...) and the word in /review/get_spot_reviews, post_spot_review, /user/get_user_spot_reviews. */
        final String segment;
        final String searchKey, typesPath, aroundPath, countyPath, limit3Path, detailPath;
        /** Id parameter of the detail and get-photos paths. */
        final String detailIdParam;
        final String photosPath, postPhotoPath, postImagePath, createPath, createKey;
        /** Id parameter of the review and post paths, and the place key of Photo and TabReview. */
        final String idParam;

        Kind(String segment, String searchKey, String typesPath, String aroundPath, String countyPath, String limit3Path,
             String detailPath, String detailIdParam, String photosPath, String postPhotoPath, String postImagePath,
             String createPath, String createKey, String idParam) {
            this.segment = segment;
            this.searchKey = searchKey;
            this.typesPath = typesPath;
            this.aroundPath = aroundPath;
            this.countyPath = countyPath;
            this.limit3Path = limit3Path;
            this.detailPath = detailPath;
            this.detailIdParam = detailIdParam;
            this.photosPath = photosPath;
            this.postPhotoPath = postPhotoPath;
            this.postImagePath = postImagePath;
            this.createPath = createPath;
            this.createKey = createKey;
            this.idParam = idParam;
        }
    }

    /** An answer with an HTTP error status and a message. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** Request parameters (query string and form body); a key sent with no value counts as absent. */
    static final class Params {
        private final Map<String, String> values;

        Params(Map<String, String> values) {
            this.values = values;
        }

        String opt(String name) {
            String value = values.get(name);
            return value == null || value.isEmpty() ? null : value;
        }

        String req(String name) {
            String value = opt(name);
            if (value == null) throw new ApiError(400, "missing parameter " + name);
            return value;
        }

        int reqInt(String name) {
            return toInt(name, req(name));
        }

        int optInt(String name, int fallback) {
            String value = opt(name);
            return value == null ? fallback : toInt(name, value);
        }

        double reqDouble(String name) {
            return toDouble(name, req(name));
        }

        Double optDouble(String name) {
            String value = opt(name);
            return value == null ? null : toDouble(name, value);
        }

        private static int toInt(String name, String value) {
            try {
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                throw new ApiError(400, "bad parameter " + name + ": " + value);
            }
        }

        private static double toDouble(String name, String value) {
            try {
                double d = Double.parseDouble(value.trim());
                if (Double.isNaN(d) || Double.isInfinite(d)) throw new NumberFormatException();
                return d;
            } catch (NumberFormatException e) {
                throw new ApiError(400, "bad parameter " + name + ": " + value);
            }
        }
    }

    /* Data, as seed.json holds it (Gson maps camelCase fields to its snake_case keys). */

    static final class City {
        int id;
        String name;
    }

    static final class County {
        int cityId;
        int id;
        String name;
        double lat, lng;
    }

    static final class Type {
        int id;
        String name;
    }

    static final class Highlight {
        String picUrl, linkUrl;
    }

    static final class User {
        int id;
        String fbId, name, email, photoUrl;
    }

    static final class Place {
        Kind kind;
        int id;
        String name;
        int cityId, countyId;
        double lat, lng;
        List<Integer> types = new ArrayList<>();
        String phone = "", address = "", weekdayOpenText = "", description = "";
        /** The place's own pictures, cover first; posted ones are Photos with facility false. */
        List<String> images = new ArrayList<>();
    }

    static final class Review {
        int id;
        Kind kind;
        int placeId, userId;
        double rating;
        String text = "";
        String createdAt;
    }

    static final class Photo {
        int id;
        Kind kind;
        int placeId;
        /** 0 when posted without a known user. */
        int userId;
        String picUrl;
        /** true: a facility/dish/room photo; false: a picture added to the place's images. */
        boolean facility;
        int reviewId;
        String createdAt;
    }

    static final class Seed {
        List<City> cities;
        List<County> counties;
        Map<Kind, List<Type>> types;
        List<Highlight> highlights;
        List<User> users;
        List<Place> places;
        List<Review> reviews;
        List<Photo> photos;
    }

    private static final Gson SEED_GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create();

    private final String baseUrl;
    private final Seed data;
    private int nextUserId, nextReviewId, nextPhotoId;
    private final Map<Kind, Integer> nextPlaceId = new LinkedHashMap<>();

    /** Reads a fresh copy of the seed; picture paths starting with "/" are answered under baseUrl. */
    Store(String baseUrl) {
        this.baseUrl = baseUrl;
        try (InputStream in = Store.class.getResourceAsStream("seed.json")) {
            if (in == null) throw new IllegalStateException("stubbackend/seed.json is not on the class path");
            data = SEED_GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Seed.class);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        nextUserId = data.users.stream().mapToInt(u -> u.id).max().orElse(0) + 1;
        nextReviewId = data.reviews.stream().mapToInt(r -> r.id).max().orElse(0) + 1;
        nextPhotoId = data.photos.stream().mapToInt(p -> p.id).max().orElse(0) + 1;
        for (Kind kind : Kind.values()) {
            nextPlaceId.put(kind, data.places.stream().filter(p -> p.kind == kind).mapToInt(p -> p.id).max().orElse(kind.ordinal() * 100 + 100) + 1);
        }
    }

    /* Reference data */

    List<Object> highlights() {
        return data.highlights.stream().map(h -> map("pic_url", url(h.picUrl), "link_url", h.linkUrl)).collect(Collectors.toList());
    }

    List<Object> cities() {
        return data.cities.stream().map(c -> map("id", c.id, "name", c.name)).collect(Collectors.toList());
    }

    List<Object> counties() {
        return data.counties.stream().map(c -> map("city_id", c.cityId, "id", c.id, "name", c.name)).collect(Collectors.toList());
    }

    List<Object> types(Kind kind) {
        return data.types.get(kind).stream().map(t -> map("id", t.id, "name", t.name)).collect(Collectors.toList());
    }

    /* Lists */

    /** A place seen from (x, y): distance 0 and bearing 0 when there is no (x, y). */
    private final class Located {
        final Place place;
        final double distance;
        final int bearing;

        Located(Place place, Double x, Double y) {
            this.place = place;
            if (x == null || y == null) {
                distance = 0;
                bearing = 0;
            } else {
                distance = distanceKm(x, y, place.lat, place.lng);
                bearing = bearing(x, y, place.lat, place.lng);
            }
        }
    }

    List<Object> around(Kind kind, Params p) {
        Double x = p.optDouble("x"), y = p.optDouble("y"), dis = p.optDouble("dis");
        int typeId = p.optInt("type_id", 0);
        List<Located> found = locate(kind, x, y, typeFilter(typeId));
        if (x != null && y != null && dis != null) found.removeIf(l -> l.distance > dis);
        return page(order(found, p.opt("order_way")), p).stream().map(this::listItem).collect(Collectors.toList());
    }

    List<Object> county(Kind kind, Params p) {
        Double x = p.optDouble("x"), y = p.optDouble("y");
        City city = city(p.reqInt("city_id"));
        int countyId = p.optInt("county_id", 0);
        if (countyId != 0) {
            County county = county(countyId);
            if (county.cityId != city.id) throw new ApiError(404, "county " + countyId + " is not in city " + city.id);
        }
        int typeId = p.optInt("type_id", 0);
        Predicate<Place> inPlace = pl -> pl.cityId == city.id && (countyId == 0 || pl.countyId == countyId);
        List<Located> found = locate(kind, x, y, typeFilter(typeId).and(inPlace));
        return page(order(found, p.opt("order_way")), p).stream().map(this::listItem).collect(Collectors.toList());
    }

    List<Object> nearest3(Kind kind, Params p) {
        double x = p.reqDouble("x"), y = p.reqDouble("y");
        return order(locate(kind, x, y, pl -> true), "dis").stream().limit(3)
                .map(l -> map("id", l.place.id, "name", l.place.name, "cover_pic", url(cover(l.place)), "rate", rate(l.place),
                        "distance", round(l.distance), "bearing", l.bearing))
                .collect(Collectors.toList());
    }

    private Predicate<Place> typeFilter(int typeId) {
        return pl -> typeId == 0 || pl.types.contains(typeId);
    }

    private List<Located> locate(Kind kind, Double x, Double y, Predicate<Place> filter) {
        return data.places.stream().filter(pl -> pl.kind == kind).filter(filter)
                .map(pl -> new Located(pl, x, y)).collect(Collectors.toCollection(ArrayList::new));
    }

    private List<Located> order(List<Located> items, String orderWay) {
        Comparator<Located> byDistance = Comparator.<Located>comparingDouble(l -> l.distance).thenComparingInt(l -> l.place.id);
        Comparator<Located> comparator;
        switch (orderWay == null ? "dis" : orderWay) {
            case "dis":
                comparator = byDistance;
                break;
            case "rate":
                comparator = Comparator.<Located>comparingDouble(l -> -meanRating(l.place)).thenComparing(byDistance);
                break;
            case "review_size":
                comparator = Comparator.<Located>comparingInt(l -> -reviewsOf(l.place).size()).thenComparing(byDistance);
                break;
            default:
                throw new ApiError(400, "bad parameter order_way: " + orderWay);
        }
        List<Located> sorted = new ArrayList<>(items);
        sorted.sort(comparator);
        return sorted;
    }

    private static <T> List<T> page(List<T> items, Params p) {
        int page = p.optInt("page", 1);
        if (page < 1) throw new ApiError(400, "bad parameter page: " + page);
        int from = (int) Math.min((long) (page - 1) * PAGE_SIZE, items.size());
        return items.subList(from, Math.min(from + PAGE_SIZE, items.size()));
    }

    private Object listItem(Located l) {
        Place pl = l.place;
        Map<String, Object> item = map("id", pl.id, "name", pl.name, "address", pl.address, "city_id", pl.cityId,
                "county_id", pl.countyId, "cover_pic", url(cover(pl)), "rate", rate(pl), "review_size", reviewsOf(pl).size(),
                "distance", round(l.distance), "bearing", l.bearing);
        Review newest = newestFirst(reviewsOf(pl)).stream().findFirst().orElse(null);
        User author = newest == null ? null : user(newest.userId);
        item.put("reivew_content", newest == null ? "" : newest.text);
        item.put("reivew_create_date", newest == null ? "" : newest.createdAt);
        item.put("reivew_user_name", author == null ? "" : author.name);
        item.put("reivew_user_head_url", author == null ? "" : url(author.photoUrl));
        item.put("reivew_user_rate", newest == null ? 0.0 : newest.rating);
        return item;
    }

    /* One place */

    Object detail(Kind kind, Params p) {
        Place pl = place(kind, p.reqInt(kind.detailIdParam));
        List<Object> types = data.types.get(kind).stream().filter(t -> pl.types.contains(t.id))
                .map(t -> map("id", t.id, "name", t.name)).collect(Collectors.toList());
        List<Object> reviews = newestFirst(reviewsOf(pl)).stream().limit(3).map(this::review).collect(Collectors.toList());
        return map("item", map("id", pl.id, "name", pl.name, "rate", rate(pl), "review_size", reviewsOf(pl).size(),
                        "phone", pl.phone, "address", pl.address, "weekday_open_text", pl.weekdayOpenText, "lat", pl.lat, "lng", pl.lng),
                "types", types, "photos", facilityPhotos(pl), "reviews", reviews,
                "images", images(pl).stream().map(this::url).collect(Collectors.toList()));
    }

    List<Object> photos(Kind kind, Params p) {
        return facilityPhotos(place(kind, p.reqInt(kind.detailIdParam)));
    }

    private List<Object> facilityPhotos(Place pl) {
        return data.photos.stream().filter(ph -> ph.facility && ph.kind == pl.kind && ph.placeId == pl.id)
                .map(this::photo).collect(Collectors.toList());
    }

    private Map<String, Object> photo(Photo ph) {
        return map("id", ph.id, "pic_url", url(ph.picUrl), ph.kind.idParam, ph.placeId, "user_id", ph.userId);
    }

    List<Object> reviews(Kind kind, Params p) {
        Place pl = place(kind, p.reqInt(kind.idParam));
        List<Review> sorted = newestFirst(reviewsOf(pl));
        switch (p.optInt("order_way", 1)) {
            case 1:
                break;
            case 2:
                Collections.reverse(sorted);
                break;
            case 3:
                sorted.sort(Comparator.comparingDouble(r -> -r.rating));
                break;
            case 4:
                sorted.sort(Comparator.comparingDouble(r -> r.rating));
                break;
            default:
                throw new ApiError(400, "bad parameter order_way: " + p.opt("order_way"));
        }
        return page(sorted, p).stream().map(this::review).collect(Collectors.toList());
    }

    private Object review(Review r) {
        User author = user(r.userId);
        return map("author_name", author == null ? "" : author.name, "author_photo_url", author == null ? "" : url(author.photoUrl),
                "rating", format(r.rating), "review_num", author == null ? 0 : reviewsBy(author).size(),
                "created_at", r.createdAt, "text", r.text);
    }

    /* Search */

    Object search(Params p, boolean byName) {
        Double x = p.optDouble("x"), y = p.optDouble("y");
        String name = byName ? p.opt("name") : null;
        Predicate<Place> filter = pl -> name == null || pl.name.toLowerCase(Locale.ROOT).contains(name.toLowerCase(Locale.ROOT));
        Map<String, Object> answer = new LinkedHashMap<>();
        for (Kind kind : new Kind[]{Kind.RESTAURANT, Kind.SPOT, Kind.HOTEL}) {
            answer.put(kind.searchKey, order(locate(kind, x, y, filter), "dis").stream().limit(PAGE_SIZE)
                    .map(l -> map("id", l.place.id, "name", l.place.name, "cover_pic", url(cover(l.place)), "rate", rate(l.place),
                            "distance", round(l.distance), "address", l.place.address))
                    .collect(Collectors.toList()));
        }
        return answer;
    }

    /* Users */

    Object userById(Params p) {
        String fbId = p.req("fb_id");
        User user = userByFbId(fbId);
        if (user == null) {
            String name = p.opt("name");
            if (name == null) throw new ApiError(404, "no user with fb_id " + fbId);
            user = new User();
            user.id = nextUserId++;
            user.fbId = fbId;
            user.name = name;
            user.email = orEmpty(p.opt("email"));
            user.photoUrl = orEmpty(p.opt("photo_url"));
            data.users.add(user);
        }
        return profile(user);
    }

    Object updateUser(Params p) {
        User user = knownUser(p.req("fb_id"));
        if (p.opt("name") != null) user.name = p.opt("name");
        if (p.opt("photo_url") != null) user.photoUrl = p.opt("photo_url");
        return profile(user);
    }

    private Object profile(User u) {
        return map("id", u.id, "name", u.name, "email", u.email, "photo_url", url(u.photoUrl),
                "review_num", reviewsBy(u).size(), "photo_num", photosBy(u).size());
    }

    Object userPhotos(Params p) {
        User user = userOf(p);
        List<Object> photos = photosBy(user).stream()
                .map(ph -> Arrays.asList(url(ph.picUrl), place(ph.kind, ph.placeId).name)).collect(Collectors.toList());
        return map("res_photos", photos);
    }

    List<Object> userReviews(Kind kind, Params p) {
        User user = userOf(p);
        List<Review> mine = newestFirst(reviewsBy(user).stream().filter(r -> r.kind == kind).collect(Collectors.toList()));
        return page(mine, p).stream().map(r -> {
            Place pl = place(kind, r.placeId);
            return map(kind.idParam, pl.id, "name", pl.name, "cover_pic", url(cover(pl)), "rate", rate(pl), "address", pl.address,
                    "rating", format(r.rating), "created_at", r.createdAt, "text", r.text);
        }).collect(Collectors.toList());
    }

    /** The user named by user_id, or else by fb_id. */
    private User userOf(Params p) {
        int userId = p.optInt("user_id", -1);
        User user = userId > 0 ? user(userId) : null;
        if (user == null && p.opt("fb_id") != null) user = userByFbId(p.opt("fb_id"));
        if (user == null) {
            if (userId == -1 && p.opt("fb_id") == null) throw new ApiError(400, "missing parameter user_id or fb_id");
            throw new ApiError(404, "no such user");
        }
        return user;
    }

    /* What users post */

    Object postReview(Kind kind, Params p) {
        Place pl = place(kind, p.reqInt(kind.idParam));
        double rating = p.reqDouble("rating");
        if (rating < 0 || rating > 5) throw new ApiError(400, "bad parameter rating: " + rating);
        User user = knownUser(p.req("fb_id"));
        Review r = new Review();
        r.id = nextReviewId++;
        r.kind = kind;
        r.placeId = pl.id;
        r.userId = user.id;
        r.rating = rating;
        r.text = orEmpty(p.opt("text"));
        r.createdAt = now();
        data.reviews.add(r);
        return map("review_id", r.id);
    }

    /** post_spot_photo and the like (facility false), post_facility_photo and the like (facility true). */
    Object postPhoto(Kind kind, Params p, boolean facility) {
        Place pl = place(kind, p.reqInt(kind.idParam));
        String picUrl = p.req("pic_url");
        User user;
        if (facility) {
            user = knownUser(p.req("fb_id"));
        } else {
            user = p.opt("fb_id") == null ? null : userByFbId(p.opt("fb_id"));
        }
        Photo ph = new Photo();
        ph.id = nextPhotoId++;
        ph.kind = kind;
        ph.placeId = pl.id;
        ph.userId = user == null ? 0 : user.id;
        ph.picUrl = picUrl;
        ph.facility = facility;
        ph.reviewId = p.optInt("review_id", 0);
        ph.createdAt = now();
        data.photos.add(ph);
        return photo(ph);
    }

    Object create(Kind kind, Params p) {
        String name = p.req("name");
        City city = city(p.reqInt("city_id"));
        County county = county(p.reqInt("county_id"));
        if (county.cityId != city.id) throw new ApiError(404, "county " + county.id + " is not in city " + city.id);
        List<Integer> types = new ArrayList<>();
        String category = p.opt("category");
        if (category != null) {
            for (String part : category.split(",")) {
                if (part.trim().isEmpty()) continue;
                int typeId = Params.toInt("category", part);
                if (data.types.get(kind).stream().noneMatch(t -> t.id == typeId)) throw new ApiError(400, "unknown category " + typeId);
                if (!types.contains(typeId)) types.add(typeId);
            }
        }
        Place pl = new Place();
        pl.kind = kind;
        pl.id = nextPlaceId.merge(kind, 1, Integer::sum) - 1;
        pl.name = name;
        pl.cityId = city.id;
        pl.countyId = county.id;
        pl.lat = county.lat;
        pl.lng = county.lng;
        pl.types = types;
        pl.address = orEmpty(p.opt("address"));
        pl.weekdayOpenText = orEmpty(p.opt("weekday_open_text"));
        pl.phone = orEmpty(p.opt("phone"));
        pl.description = orEmpty(p.opt("description"));
        data.places.add(pl);
        return map(kind.createKey, pl.id);
    }

    /* Look-ups and helpers */

    private City city(int id) {
        return data.cities.stream().filter(c -> c.id == id).findFirst().orElseThrow(() -> new ApiError(404, "no city " + id));
    }

    private County county(int id) {
        return data.counties.stream().filter(c -> c.id == id).findFirst().orElseThrow(() -> new ApiError(404, "no county " + id));
    }

    private Place place(Kind kind, int id) {
        return data.places.stream().filter(pl -> pl.kind == kind && pl.id == id).findFirst()
                .orElseThrow(() -> new ApiError(404, "no " + kind.segment + " " + id));
    }

    private User user(int id) {
        return data.users.stream().filter(u -> u.id == id).findFirst().orElse(null);
    }

    private User userByFbId(String fbId) {
        return data.users.stream().filter(u -> fbId.equals(u.fbId)).findFirst().orElse(null);
    }

    private User knownUser(String fbId) {
        User user = userByFbId(fbId);
        if (user == null) throw new ApiError(404, "no user with fb_id " + fbId);
        return user;
    }

    private List<Review> reviewsOf(Place pl) {
        return data.reviews.stream().filter(r -> r.kind == pl.kind && r.placeId == pl.id).collect(Collectors.toList());
    }

    private List<Review> reviewsBy(User u) {
        return data.reviews.stream().filter(r -> r.userId == u.id).collect(Collectors.toList());
    }

    /** Every photo the user posted, newest first. */
    private List<Photo> photosBy(User u) {
        return data.photos.stream().filter(ph -> ph.userId == u.id)
                .sorted(Comparator.comparing((Photo ph) -> ph.createdAt).thenComparingInt(ph -> ph.id).reversed())
                .collect(Collectors.toList());
    }

    private static List<Review> newestFirst(List<Review> reviews) {
        List<Review> sorted = new ArrayList<>(reviews);
        sorted.sort(Comparator.comparing((Review r) -> r.createdAt).thenComparingInt(r -> r.id).reversed());
        return sorted;
    }

    /** The place's own pictures, then those posted for it; the first is its cover. */
    private List<String> images(Place pl) {
        List<String> images = new ArrayList<>(pl.images);
        data.photos.stream().filter(ph -> !ph.facility && ph.kind == pl.kind && ph.placeId == pl.id)
                .sorted(Comparator.comparingInt(ph -> ph.id)).forEach(ph -> images.add(ph.picUrl));
        return images;
    }

    private String cover(Place pl) {
        List<String> images = images(pl);
        return images.isEmpty() ? "" : images.get(0);
    }

    private double meanRating(Place pl) {
        return reviewsOf(pl).stream().mapToDouble(r -> r.rating).average().orElse(0);
    }

    private String rate(Place pl) {
        return format(meanRating(pl));
    }

    private static String format(double rating) {
        return String.format(Locale.ROOT, "%.1f", rating);
    }

    private String url(String path) {
        return path != null && path.startsWith("/") ? baseUrl + path : orEmpty(path);
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    private static String now() {
        return TIME.format(Instant.now());
    }

    private static double round(double km) {
        return Math.round(km * 1000) / 1000.0;
    }

    /** Great-circle distance in km. */
    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Initial bearing from the first point to the second, in whole degrees 0..359. */
    static int bearing(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dl = Math.toRadians(lng2 - lng1);
        double deg = Math.toDegrees(Math.atan2(Math.sin(dl) * Math.cos(p2), Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl)));
        return (int) Math.round((deg + 360) % 360) % 360;
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }
}
