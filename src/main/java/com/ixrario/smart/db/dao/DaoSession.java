/*
 * Gives one unit of work over the database its own DAO instances and entity caches. The
 * constructor takes the per-DAO configs registered by DaoMaster, clones each one, and attaches an
 * identity scope of the requested type. It then builds the ten DAOs on those clones and registers
 * each DAO under its entity class. Sessions made from the same master share the database but not
 * their caches, and clear empties this session's caches without touching stored rows.
 */
package com.ixrario.smart.db.dao;

import com.ixrario.smart.db.entity.CachePanelKeyScene;
import com.ixrario.smart.db.entity.CacheSceneItem;
import com.ixrario.smart.db.entity.CacheSmartScene;
import com.ixrario.smart.db.entity.DeviceEntity;
import com.ixrario.smart.db.entity.PanelEntity;
import com.ixrario.smart.db.entity.PanelJsonEntity;
import com.ixrario.smart.db.entity.ProductEntity;
import com.ixrario.smart.db.entity.ProductTypeEntity;
import com.ixrario.smart.db.entity.RoomEntity;
import com.ixrario.smart.db.entity.SceneEntity;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * Holds the DAOs of this schema and their identity scopes.
 * 
 * @see org.greenrobot.greendao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * Private clones of the master's configs. Each carries this session's identity scope, which is
     * how clear reaches the caches.
     */
    private final DaoConfig cachePanelKeySceneDaoConfig;
    private final DaoConfig cacheSceneItemDaoConfig;
    private final DaoConfig cacheSmartSceneDaoConfig;
    private final DaoConfig deviceEntityDaoConfig;
    private final DaoConfig panelEntityDaoConfig;
    private final DaoConfig panelJsonEntityDaoConfig;
    private final DaoConfig productEntityDaoConfig;
    private final DaoConfig productTypeEntityDaoConfig;
    private final DaoConfig roomEntityDaoConfig;
    private final DaoConfig sceneEntityDaoConfig;

    /**
     * One DAO per table, created once in the constructor and returned by the getters below for the
     * session's lifetime.
     */
    private final CachePanelKeySceneDao cachePanelKeySceneDao;
    private final CacheSceneItemDao cacheSceneItemDao;
    private final CacheSmartSceneDao cacheSmartSceneDao;
    private final DeviceEntityDao deviceEntityDao;
    private final PanelEntityDao panelEntityDao;
    private final PanelJsonEntityDao panelJsonEntityDao;
    private final ProductEntityDao productEntityDao;
    private final ProductTypeEntityDao productTypeEntityDao;
    private final RoomEntityDao roomEntityDao;
    private final SceneEntityDao sceneEntityDao;

    /**
     * daoConfigMap must contain an entry for each of the ten DAO classes, which DaoMaster's
     * constructor provides. A missing entry makes get return null, and the clone call then throws
     * NullPointerException.
     */
    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning keeps the identity scope set up on the next line off the master's shared config,
        // which other sessions also clone.
        cachePanelKeySceneDaoConfig = daoConfigMap.get(CachePanelKeySceneDao.class).clone();
        // Attaches a cache of the requested type to this clone. With IdentityScopeType.None no
        // cache is kept; with Session, loaded entities are reused by primary key.
        cachePanelKeySceneDaoConfig.initIdentityScope(type);

        cacheSceneItemDaoConfig = daoConfigMap.get(CacheSceneItemDao.class).clone();
        cacheSceneItemDaoConfig.initIdentityScope(type);

        cacheSmartSceneDaoConfig = daoConfigMap.get(CacheSmartSceneDao.class).clone();
        cacheSmartSceneDaoConfig.initIdentityScope(type);

        deviceEntityDaoConfig = daoConfigMap.get(DeviceEntityDao.class).clone();
        deviceEntityDaoConfig.initIdentityScope(type);

        panelEntityDaoConfig = daoConfigMap.get(PanelEntityDao.class).clone();
        panelEntityDaoConfig.initIdentityScope(type);

        panelJsonEntityDaoConfig = daoConfigMap.get(PanelJsonEntityDao.class).clone();
        panelJsonEntityDaoConfig.initIdentityScope(type);

        productEntityDaoConfig = daoConfigMap.get(ProductEntityDao.class).clone();
        productEntityDaoConfig.initIdentityScope(type);

        productTypeEntityDaoConfig = daoConfigMap.get(ProductTypeEntityDao.class).clone();
        productTypeEntityDaoConfig.initIdentityScope(type);

        roomEntityDaoConfig = daoConfigMap.get(RoomEntityDao.class).clone();
        roomEntityDaoConfig.initIdentityScope(type);

        sceneEntityDaoConfig = daoConfigMap.get(SceneEntityDao.class).clone();
        sceneEntityDaoConfig.initIdentityScope(type);

        // DAOs are built only after every config has its scope, because each DAO receives its
        // config and this session at construction.
        cachePanelKeySceneDao = new CachePanelKeySceneDao(cachePanelKeySceneDaoConfig, this);
        cacheSceneItemDao = new CacheSceneItemDao(cacheSceneItemDaoConfig, this);
        cacheSmartSceneDao = new CacheSmartSceneDao(cacheSmartSceneDaoConfig, this);
        deviceEntityDao = new DeviceEntityDao(deviceEntityDaoConfig, this);
        panelEntityDao = new PanelEntityDao(panelEntityDaoConfig, this);
        panelJsonEntityDao = new PanelJsonEntityDao(panelJsonEntityDaoConfig, this);
        productEntityDao = new ProductEntityDao(productEntityDaoConfig, this);
        productTypeEntityDao = new ProductTypeEntityDao(productTypeEntityDaoConfig, this);
        roomEntityDao = new RoomEntityDao(roomEntityDaoConfig, this);
        sceneEntityDao = new SceneEntityDao(sceneEntityDaoConfig, this);

        // Maps each entity class to its DAO, so the session's generic methods can find the right
        // DAO from an entity object or class.
        registerDao(CachePanelKeyScene.class, cachePanelKeySceneDao);
        registerDao(CacheSceneItem.class, cacheSceneItemDao);
        registerDao(CacheSmartScene.class, cacheSmartSceneDao);
        registerDao(DeviceEntity.class, deviceEntityDao);
        registerDao(PanelEntity.class, panelEntityDao);
        registerDao(PanelJsonEntity.class, panelJsonEntityDao);
        registerDao(ProductEntity.class, productEntityDao);
        registerDao(ProductTypeEntity.class, productTypeEntityDao);
        registerDao(RoomEntity.class, roomEntityDao);
        registerDao(SceneEntity.class, sceneEntityDao);
    }
    
    /**
     * Empties every identity scope, so later loads build fresh objects from the database. Stored
     * rows and DAO instances stay as they are.
     */
    public void clear() {
        cachePanelKeySceneDaoConfig.clearIdentityScope();
        cacheSceneItemDaoConfig.clearIdentityScope();
        cacheSmartSceneDaoConfig.clearIdentityScope();
        deviceEntityDaoConfig.clearIdentityScope();
        panelEntityDaoConfig.clearIdentityScope();
        panelJsonEntityDaoConfig.clearIdentityScope();
        productEntityDaoConfig.clearIdentityScope();
        productTypeEntityDaoConfig.clearIdentityScope();
        roomEntityDaoConfig.clearIdentityScope();
        sceneEntityDaoConfig.clearIdentityScope();
    }

    /**
     * Returns the same instance on every call; that DAO shares this session's identity scope for
     * CachePanelKeyScene.
     */
    public CachePanelKeySceneDao getCachePanelKeySceneDao() {
        return cachePanelKeySceneDao;
    }

    public CacheSceneItemDao getCacheSceneItemDao() {
        return cacheSceneItemDao;
    }

    public CacheSmartSceneDao getCacheSmartSceneDao() {
        return cacheSmartSceneDao;
    }

    public DeviceEntityDao getDeviceEntityDao() {
        return deviceEntityDao;
    }

    public PanelEntityDao getPanelEntityDao() {
        return panelEntityDao;
    }

    public PanelJsonEntityDao getPanelJsonEntityDao() {
        return panelJsonEntityDao;
    }

    public ProductEntityDao getProductEntityDao() {
        return productEntityDao;
    }

    public ProductTypeEntityDao getProductTypeEntityDao() {
        return productTypeEntityDao;
    }

    public RoomEntityDao getRoomEntityDao() {
        return roomEntityDao;
    }

    public SceneEntityDao getSceneEntityDao() {
        return sceneEntityDao;
    }

}
